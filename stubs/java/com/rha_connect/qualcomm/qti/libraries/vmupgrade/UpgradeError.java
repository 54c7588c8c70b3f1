// Stand-in for the vendor's VM upgrade library (not available to this build), written from the project's callers.
// An upgrade failure as passed in a Message: 1 board not ready, 2 wrong data parameter, 3 error from board,
// 4 exception, 5 upgrade already processing, 6 no file.
package com.rha_connect.qualcomm.qti.libraries.vmupgrade;

public class UpgradeError {

    private final int mError;

    public UpgradeError(int error) {
        mError = error;
    }

    public int getError() {
        return mError;
    }

    @Override
    public String toString() {
        return "UpgradeError " + mError;
    }
}
