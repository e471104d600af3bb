package kr.ne.pridania.prmessage;

public final class GlideBridge {

    /**
     * Returns the PRRequestManager for the given host.
     */
    public static PRRequestManager wrap(final androidx.fragment.app.Fragment fragment) {
        // The cast only holds if the Glide module is configured to build PRRequestManager
        // instances; otherwise this throws ClassCastException.
        return (PRRequestManager) com.bumptech.glide.Glide.with(fragment);
    }
}
