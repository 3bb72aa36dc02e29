package com.mk.music.model;

parcelable MusicPlayerFeed;
