/* Stand-in for Google Maps' UiSettings (see GoogleMap): there are no controls to show. */
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * Has no effect here, whereas the real UiSettings shows or hides the zoom buttons.
     */
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
