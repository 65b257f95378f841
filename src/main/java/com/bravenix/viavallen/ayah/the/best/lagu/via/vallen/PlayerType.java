package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

/** How the screens play their tracks. */
public enum PlayerType {
    STREAM
}
