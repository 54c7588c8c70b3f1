package com.taltetix.rhaconnect.event

/**
 * Posted on the default EventBus by DownloadHelper.changeProductVersions once a product manifest
 * (downloaded, cached or bundled) is in DownloadHelper.productManifest; the screens re-check whether
 * a firmware update is due.
 */
class ProductManifestDownloadedEvent
