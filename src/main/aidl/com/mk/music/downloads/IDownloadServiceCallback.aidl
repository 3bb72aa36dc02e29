package com.mk.music.downloads;

interface IDownloadServiceCallback {
}
