/* Stand-in for the CAC client SDK, which cannot be had here: the parameters of a count deduction. */
package com.drarenor.service.permission.auth.param;

public class DeductAuthorizationCountParam {

    private String authSecretKey;

    private int decreaseCount;

    public void setAuthSecretKey(String authSecretKey) {
        this.authSecretKey = authSecretKey;
    }

    public void setDecreaseCount(int decreaseCount) {
        this.decreaseCount = decreaseCount;
    }
}
