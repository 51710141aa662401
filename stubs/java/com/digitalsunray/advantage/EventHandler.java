// Stand-in for the Advantage ad SDK's EventHandler (an ad service, not reachable here): what an
// ad view reports. The stand-in only ever reports adLoaded with LOAD_WITHOUT_AD.
package com.digitalsunray.advantage;

import com.digitalsunray.advantage.util.ENUM;

public interface EventHandler {
    void adLoaded(ENUM.LOADING_STATUS status);

    void adError(String message);

    void adClosed();

    void adExpanded();

    void adResized();

    void adNotify(Object object);
}
