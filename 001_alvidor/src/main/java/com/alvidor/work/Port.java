package com.alvidor.work;

/** Port of a node. Identified by the NAME within one node.
 *  {@code labelKey} — the translation key of the readable title ("from", "item",…), shipped to the
 *  client so as not to show a raw port name. {@code multi} — the port receives/gives several
 *  endpoints (storage "store", every output). Two ports are linked out→in when their port TYPES
 *  match. */
public record Port(String name, PortType type, boolean input, boolean multi, String labelKey) {
    public static Port in(String name, PortType type, String labelKey) { return new Port(name, type, true, false, labelKey); }
    /** Entering, to which SEVERAL are connected (the storage "store"). */
    public static Port inMulti(String name, PortType type, String labelKey) { return new Port(name, type, true, true, labelKey); }
    /**
     * Every output is multi, so one output may feed several inputs.
     */
    public static Port out(String name, PortType type, String labelKey) { return new Port(name, type, false, true, labelKey); }

    /** Whether THIS output can be linked to the entering one `other` — by direction and type only;
     *  the multi flag is not checked here. */
    public boolean canLinkTo(Port other) {
        // An input-to-input pairing or a WORK-to-ITEM pairing gives false. Fan-in on a non-multi
        // input is not limited here.
        return !input && other.input && type == other.type;
    }
}
