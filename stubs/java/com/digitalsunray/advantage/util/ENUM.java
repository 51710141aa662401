// Stand-in for the Advantage ad SDK's ENUM holder (an ad service, not reachable here): the
// outcome of loading an ad.
package com.digitalsunray.advantage.util;

public class ENUM {

    public enum LOADING_STATUS {
        LOAD_WITHOUT_ERROR,
        LOAD_WITHOUT_AD
    }
}
