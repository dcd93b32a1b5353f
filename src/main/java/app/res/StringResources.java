/*
 * Publishes int identifiers for strings as public static fields, grouped like the id table into an
 * uppercase series, a Lower series and an Alt series. All but the last field are literals; the
 * last copies its value from another class when this one is initialized.
 */
package app.res;

/**
 * Abstract with only static members, so it acts purely as a holder and keeps no per-instance
 * state.
 */
public abstract class StringResources {
    
    /**
     * These statics are not final: any caller may overwrite them for the whole program, and they
     * cannot appear as switch case labels because they are not compile-time constants.
     */
    public static int stringResourceA = 2131558490;
    public static int stringResourceB = 2131558491;
    public static int stringResourceC = 2131558492;
    public static int stringResourceD = 2131558493;
    public static int stringResourceE = 2131558494;
    public static int stringResourceF = 2131558495;
    public static int stringResourceG = 2131558496;
    public static int stringResourceH = 2131558497;
    public static int stringResourceI = 2131558498;
    public static int stringResourceJ = 2131558499;
    /**
     * The uppercase run rises by one from 2131558490 for A, but K is 2131558501 rather than
     * 2131558500, so a value cannot be worked out from its letter's position.
     */
    public static int stringResourceK = 2131558501;
    public static int stringResourceL = 2131558502;
    public static int stringResourceM = 2131558503;
    public static int stringResourceN = 2131558504;
    public static int stringResourceO = 2131558505;
    public static int stringResourceP = 2131558506;
    public static int stringResourceQ = 2131558507;
    public static int stringResourceR = 2131558508;
    public static int stringResourceS = 2131558509;
    public static int stringResourceT = 2131558510;
    public static int stringResourceU = 2131558511;
    public static int stringResourceV = 2131558512;
    public static int stringResourceW = 2131558513;
    public static int stringResourceX = 2131558514;
    public static int stringResourceY = 2131558515;
    public static int stringResourceZ = 2131558516;
    /**
     * Lower values sit below the uppercase block, starting at 2131558428 for a, and contain wider
     * gaps such as f at 2131558433 and g at 2131558454; Alt values sit above Z, starting at
     * 2131558517.
     */
    public static int stringResourceLowerA = 2131558428;
    public static int stringResourceAltA = 2131558517;
    public static int stringResourceLowerB = 2131558429;
    public static int stringResourceAltB = 2131558518;
    public static int stringResourceLowerC = 2131558430;
    public static int stringResourceAltC = 2131558519;
    public static int stringResourceLowerD = 2131558431;
    public static int stringResourceAltD = 2131558521;
    public static int stringResourceLowerE = 2131558432;
    public static int stringResourceAltE = 2131558522;
    public static int stringResourceLowerF = 2131558433;
    public static int stringResourceAltF = 2131558523;
    public static int stringResourceLowerG = 2131558454;
    public static int stringResourceAltG = 2131558524;
    public static int stringResourceLowerH = 2131558456;
    public static int stringResourceAltH = 2131558525;
    public static int stringResourceLowerI = 2131558457;
    public static int stringResourceAltI = 2131558526;
    public static int stringResourceLowerJ = 2131558458;
    public static int stringResourceAltJ = 2131558527;
    public static int stringResourceLowerK = 2131558459;
    public static int stringResourceAltK = 2131558529;
    public static int stringResourceLowerL = 2131558460;
    public static int stringResourceAltL = 2131558530;
    public static int stringResourceLowerM = 2131558461;
    public static int stringResourceAltM = 2131558531;
    public static int stringResourceLowerN = 2131558463;
    public static int stringResourceAltN = 2131558532;
    public static int stringResourceLowerO = 2131558476;
    public static int stringResourceAltO = 2131558536;
    public static int stringResourceLowerP = 2131558478;
    public static int stringResourceAltP = 2131558537;
    /**
     * The Alt series ends at P, so letters Q through Z have only a Lower field.
     */
    public static int stringResourceLowerQ = 2131558479;
    public static int stringResourceLowerR = 2131558480;
    public static int stringResourceLowerS = 2131558481;
    public static int stringResourceLowerT = 2131558482;
    public static int stringResourceLowerU = 2131558483;
    public static int stringResourceLowerV = 2131558485;
    public static int stringResourceLowerW = 2131558486;
    public static int stringResourceLowerX = 2131558487;
    public static int stringResourceLowerY = 2131558488;
    public static int stringResourceLowerZ = 2131558489;
    /**
     * Unlike the literal entries, this one takes its value from the licenseAgreement field of
     * another package's R.string class when StringResources is initialized, so the number lives in
     * one place and this name only refers to it.
     */
    public static int licenseAgreement = rhen.taxiandroid.ngui.R.string.licenseAgreement;

}
