package com.valdavio.littleant.utils;

import com.valdavio.littleant.modle.Competition;

/**
 * The class's current competition as the class socket last reported it (state 0 running, 1 stopped).
 */
public class CompetitionUtils {
    private static final CompetitionUtils INSTANCE = new CompetitionUtils();
    private Competition mCompetition;

    public static CompetitionUtils getInstance() {
        return INSTANCE;
    }

    public void setCompetition(Competition competition) {
        mCompetition = competition;
    }

    public Competition getCompetition() {
        return mCompetition;
    }

    public boolean isCompetitionMode() {
        return mCompetition != null && mCompetition.getState() == 0;
    }
}
