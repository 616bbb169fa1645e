// Stand-in for the HYKB sign-in SDK (a sign-in service, not rebuilt here): the account's age stage.
package com.m3839.sdk.login.bean;

public class HykbUserExtInfo {
    private final int ageStage;

    public HykbUserExtInfo(int ageStage) {
        this.ageStage = ageStage;
    }

    public int getAgeStage() { return ageStage; }

    @Override
    public String toString() {
        return "HykbUserExtInfo{ageStage=" + ageStage + "}";
    }
}
