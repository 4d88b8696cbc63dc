package com.weltarel.catchtheshapeshifter;

class Presets {
    static final float[] arrowSize = {1, 1, 1}, blastSmokeColor = {1, 1, 1}, dotNumberColor = {1, 1, 1}, heartNumberColor = {1, 1, 1},
        numberColor = {1, 1, 1}, settingsColor = {1, 1, 1}, settingsSize = {1, 1, 1}, smokeColor = {1, 1, 1}, timerColor = {1, 1, 1}, timerSize = {1, 1, 1};
    static final float hudStyle = 1, settingsStyle = 1;
}
