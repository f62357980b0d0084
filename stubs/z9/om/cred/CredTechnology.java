// Stand-in for the host program's card technologies.
package z9.om.cred;

public enum CredTechnology { PROX, ANY2ANY_LOOP }
