package kr.ne.pridania.prmessage;

public final class GlideBridge {

    /**
     * Returns the PRRequestManager for the given host.
     */
    public static PRRequestManager wrap(final b.g.a.c_2 fragment) {
        // The cast only holds if the Glide module is configured to build PRRequestManager
        // instances; otherwise this throws ClassCastException.
        return (PRRequestManager) c.b.a.e_2.u(fragment);
    }
}
