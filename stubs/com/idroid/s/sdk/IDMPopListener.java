/** Stand-in for the IDMS ad SDK's pop listener. */
package com.idroid.s.sdk;

public interface IDMPopListener {
    void onPositiveClick();
    void onNegativeClick();
}
