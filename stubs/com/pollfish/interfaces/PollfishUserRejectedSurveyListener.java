// Stand-in for Pollfish's PollfishUserRejectedSurveyListener.
package com.pollfish.interfaces;

public interface PollfishUserRejectedSurveyListener {
    void onUserRejectedSurvey();
}
