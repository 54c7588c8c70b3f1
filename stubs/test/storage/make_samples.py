# Test-only sample data for the download stand-ins (the Firebase Storage stand-in and the local S3 server): writes
# the storage tree next to this script, as the app builds its paths (DownloadHelper), for app version 1.0.0:
#   release/config/rhaconnect/1.0.0/1.0.0/rhaconnect-manifest-android-1.0.0.json   app manifest
#   release/products/<prod>/1/<prod>-manifest-1.0.0.json                          product manifest
#   release/products/<prod>/1/<prod>-<firmwareVersion>.bin                        firmware
#   release/products/<prod>/1/<prod>-<firmwareVersion>-voiceprompt-<lang>.bin     voice prompts
#   beta -> release (a symlink: beta build types read the same objects)
# Firmware and voice-prompt files are deterministic bytes after a one-line header that the headphone stand-in
# reads when the upgrade is committed: "RHAFW <prod> <version>" / "RHAVP <prod> <version> <lang>".
# The product manifests carry their SHA-256 and sizes; the same manifests are bundled with the app
# (src/main/assets/general/<prod>-manifest.json, its offline fallback). Run: python3 stubs/test/storage/make_samples.py
import hashlib, json, os
HERE = os.path.dirname(os.path.abspath(__file__))
APP_VERSION = '1.0.0'
def stream(seed, n):
    out=b''; i=0
    while len(out)<n:
        out+=hashlib.sha256(f'{seed}:{i}'.encode()).digest(); i+=1
    return out[:n]
def blob(header, size):
    h=header.encode()+b'\n'
    return h+stream(header, size-len(h))
PRODUCTS={
 'truecontrol': dict(displayName='TrueControl ANC', firmwareVersion='02.01.00.00', size=1024,
    langs=['english','french','german'],
    notes=['Improves the stability of the Bluetooth connection.','Adds new voice prompt languages.','Fixes an issue with the noise cancelling level after power-on.']),
 'atlas': dict(displayName='Atlas', firmwareVersion='01.04.00.00', size=1024,
    langs=['english'],
    notes=['Improves the battery life estimate.','Fixes an issue where the left earbud could lose its connection.']),
}
def build():
    files={}; manifests={}
    for p,d in PRODUCTS.items():
        fw=blob(f'RHAFW {p} {d["firmwareVersion"]}', d['size'])
        files[f'{p}-{d["firmwareVersion"]}.bin']=fw
        langs={}
        for l in d['langs']:
            vp=blob(f'RHAVP {p} {d["firmwareVersion"]} {l}', 256)
            files[f'{p}-{d["firmwareVersion"]}-voiceprompt-{l}.bin']=vp
            langs[l]=dict(voicePromptHash=hashlib.sha256(vp).hexdigest(), voicePromptSize=str(len(vp)),
                          localizedDescription=d['notes'] if l=='english' else [])
        manifests[p]=dict(productName=p, displayName=d['displayName'], minimumAppVersion='1.0.0',
            firmwareHash=hashlib.sha256(fw).hexdigest(), firmwareSize=str(len(fw)),
            firmwareVersion=d['firmwareVersion'], version='1.0.0', languages=langs)
    return files, manifests
def app_manifest():
    products={p: f'products/{p}/1' for p in PRODUCTS}
    return dict(androidPlayStoreVersion=APP_VERSION, version='1.0.0',
                appVersions={APP_VERSION: dict(flags=[], products=products), 'all': dict(flags=[], products=products)})
def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)
if __name__=='__main__':
    files, manifests = build()
    release=os.path.join(HERE, 'release')
    write(os.path.join(release, f'config/rhaconnect/1.0.0/{APP_VERSION}/rhaconnect-manifest-android-1.0.0.json'),
          (json.dumps(app_manifest(), indent=2)+'\n').encode())
    for p,m in manifests.items():
        text=(json.dumps(m, indent=2)+'\n').encode()
        write(os.path.join(release, f'products/{p}/1/{p}-manifest-1.0.0.json'), text)
        write(os.path.join(HERE, f'../../../src/main/assets/general/{p}-manifest.json'), text)
        for name,data in files.items():
            if name.startswith(p+'-'):
                write(os.path.join(release, f'products/{p}/1/{name}'), data)
    beta=os.path.join(HERE, 'beta')
    if not os.path.lexists(beta):
        os.symlink('release', beta)
