package com.pelvitia.zleep;

interface ZleeplInterface {
    long getTimeUntilFinished();
    boolean isPlaying();
}
