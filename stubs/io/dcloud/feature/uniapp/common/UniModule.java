// Stand-in for the uni-app runtime's SDK, which no registry serves: the base of a native module.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {

    public UniSDKInstance mUniSDKInstance;
}
