package com.taltetix.rhaconnect.event

/**
 * Posted on the default EventBus by DownloadHelper.changeAppVersions once a new app manifest
 * (downloaded or cached) is in DownloadHelper.appManifest; the screens re-check their update badges.
 */
class AppManifestDownloadEvent
