// Stand-in for Pollfish's survey info (never created: no survey is ever offered here).
package com.pollfish.classes;

public class SurveyInfo {

    private final int surveyCPA;

    SurveyInfo(int surveyCPA) {
        this.surveyCPA = surveyCPA;
    }

    public int getSurveyCPA() {
        return surveyCPA;
    }
}
