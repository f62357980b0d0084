// Stand-in for the host program's generated property names; each equals the mapped field name.
package z9.om;

public class ObjPropertyAuto {
    public static class Evt {
        public static final ObjProperty evtDevRef = new ObjProperty("evtDevRef");
        public static final ObjProperty seqNo = new ObjProperty("seqNo");
    }

    public static class EvtDevRef {
        public static final ObjProperty unid = new ObjProperty("unid");
    }

    public static class Controller {
        public static final ObjProperty devMod = new ObjProperty("devMod");
    }

    public static class Cred {
        public static final ObjProperty cardPin = new ObjProperty("cardPin");
    }

    public static class CardPin {
        public static final ObjProperty credNum = new ObjProperty("credNum");
    }
}
