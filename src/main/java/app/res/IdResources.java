/*
 * Publishes a flat table of int identifiers as public static fields, each a plain literal read by
 * other code through the class name; nothing here computes, checks or links them.
 */
package app.res;

/**
 * Abstract with no instance members, so it serves only as a namespace for its static fields.
 */
public abstract class IdResources {
    
    /**
     * The fields are not final, so any code can reassign them at runtime and every later reader
     * sees the new value; for the same reason they are not constant expressions and cannot be used
     * as switch case labels or annotation values.
     */
    public static int idResourceA = 2131427383;
    public static int idResourceB = 2131427384;
    public static int idResourceC = 2131427385;
    public static int idResourceD = 2131427386;
    public static int idResourceE = 2131427387;
    public static int idResourceF = 2131427388;
    public static int idResourceG = 2131427389;
    public static int idResourceH = 2131427390;
    public static int idResourceI = 2131427391;
    public static int idResourceJ = 2131427392;
    public static int idResourceK = 2131427393;
    public static int idResourceL = 2131427394;
    public static int idResourceM = 2131427395;
    public static int idResourceN = 2131427396;
    public static int idResourceO = 2131427397;
    public static int idResourceP = 2131427398;
    public static int idResourceQ = 2131427399;
    public static int idResourceR = 2131427400;
    public static int idResourceS = 2131427401;
    public static int idResourceT = 2131427402;
    public static int idResourceU = 2131427403;
    public static int idResourceV = 2131427404;
    public static int idResourceW = 2131427405;
    public static int idResourceX = 2131427406;
    public static int idResourceY = 2131427407;
    /**
     * Each value is an independent literal: A through Y rise by one each, from 2131427383 to
     * 2131427407, while Z is 2131427409, so editing one entry never shifts any other.
     */
    public static int idResourceZ = 2131427409;
    /**
     * The Lower and Alt entries alternate in source order but draw on separate ranges: Lower runs
     * from 2131427356 for a to 2131427382 for z, below the uppercase block, while Alt starts at
     * 2131427410, above it.
     */
    public static int idResourceLowerA = 2131427356;
    public static int idResourceAltA = 2131427410;
    public static int idResourceLowerB = 2131427358;
    public static int idResourceAltB = 2131427411;
    public static int idResourceLowerC = 2131427359;
    public static int idResourceAltC = 2131427427;
    public static int idResourceLowerD = 2131427360;
    public static int idResourceAltD = 2131427428;
    public static int idResourceLowerE = 2131427361;
    public static int idResourceAltE = 2131427429;
    public static int idResourceLowerF = 2131427362;
    public static int idResourceAltF = 2131427430;
    public static int idResourceLowerG = 2131427363;
    public static int idResourceAltG = 2131427431;
    public static int idResourceLowerH = 2131427364;
    public static int idResourceAltH = 2131427432;
    public static int idResourceLowerI = 2131427365;
    public static int idResourceAltI = 2131427436;
    public static int idResourceLowerJ = 2131427366;
    public static int idResourceAltJ = 2131427437;
    public static int idResourceLowerK = 2131427367;
    public static int idResourceAltK = 2131427438;
    public static int idResourceLowerL = 2131427368;
    public static int idResourceAltL = 2131427439;
    public static int idResourceLowerM = 2131427369;
    /**
     * From here to the end only Lower entries remain, since the Alt series stops at L and no Alt
     * field exists for M through Z.
     */
    public static int idResourceLowerN = 2131427370;
    public static int idResourceLowerO = 2131427371;
    public static int idResourceLowerP = 2131427372;
    public static int idResourceLowerQ = 2131427373;
    public static int idResourceLowerR = 2131427374;
    public static int idResourceLowerS = 2131427375;
    public static int idResourceLowerT = 2131427376;
    public static int idResourceLowerU = 2131427377;
    public static int idResourceLowerV = 2131427378;
    public static int idResourceLowerW = 2131427379;
    public static int idResourceLowerX = 2131427380;
    public static int idResourceLowerY = 2131427381;
    public static int idResourceLowerZ = 2131427382;

}
