/*
 * Maps each numeric code to a receiver class. getReceiverClass goes through the values in order
 * and returns the first match, or null for a code that is not listed, such as 5.
 */
package com.autonavi.socol.yuvshare;

public enum YuvReceiverType {
    Ime(1, ImeReceiver.class),
    Common(2, SymevoServiceConnection.class),
    PuFangDa(3, PufangdaReceiver.class),
    YunZhi(4, YunzhiReceiver.class),
    QiCheng(6, QichengReceiver.class),
    YunZhiCar(7, YunzhiCarReceiver.class),
    ShouQi(8, ShouqiReceiver.class),
    Common_MemoryFile(9, MemoryFileAIDLConnection.class),
    ARTransmission(10, ARTransmission.class),
    XinHua(11, XinHuaReceiver.class)
    ;


    private int type;

    private Class<?> clazz;

    private YuvReceiverType(int type, Class<?> clazz) {
        this.type = type;
        this.clazz = clazz;
    }

    public static Class<?> getReceiverClass(int type) {
        for (YuvReceiverType yuvReceiver : YuvReceiverType.values()) {
            if (type == yuvReceiver.type) {
                return yuvReceiver.clazz;
            }
        }
        return null;
    }

}
