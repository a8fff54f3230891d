/*
 * Builds the request that announces an image upload. The constructor fixes header, retain and
 * protocol number. The caller fills location, cell data, image type, description and capture time.
 * pack() writes the fixed header, a flag byte, coordinates, cell data, a 50-byte description and
 * six date bytes before the end mark, then closes the streams.
 */
package com.quavivio.merchant.protocol3537;

import com.quavivio.merchant.util.ProtocolUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

/**
 * 上报文件请求包
 */

public class UploadImageRequest extends Request {

    private static final String TAG = "UploadImageRequest";

    public boolean isGPSFix;
    public boolean isLBSFix;

    // 经度
    public double longitude;
    // 纬度
    public double latitude;
    // 国家码
    public int mcc;
    // 运营商
    public int mnc;
    // 区域码
    public int lac;
    // 基站编码
    public int ci;
    // 图片类型
    public int imageType;
    // 图片描述
    public String description = "";

    // 拍照时间
    public Calendar datetime;

    public UploadImageRequest() {
        this.header = 0x6868;
        this.length = 87;
        this.retain = 0x0b;
        this.protocolNo = ResponseFactory.UPLOAD_IMAGE_PROTOCOL;
    }

    @Override
    void debug() {
    }

    @Override
    public byte[] pack() throws IOException {
        dos.writeChar(header);
        dos.writeChar(length);
        dos.writeChar(retain);
        dos.write(ProtocolUtil.str2Bcd(uid));
        dos.writeChar(messageId);
        dos.write(protocolNo);
        // The flag bits are 0x01 for a GPS fix and 0x02 for an LBS fix; 0x04 is set when latitude
        // is positive and 0x08 when longitude is positive. The sign is carried only here, because
        // the coordinates are written as absolute values.
        byte flag = 0;
        if (isGPSFix)
            flag |= 0x01;
        if (isLBSFix)
            flag |= 0x02;
        if (latitude > 0)
            flag |= 0x04;
        if (longitude > 0)
            flag |= 0x08;
        dos.writeByte(flag); // 位置标志

        // Degrees are scaled to minutes times 30000 and truncated; for example 116.5 gives 116.5 *
        // 60 * 30000 = 209,700,000, well inside int range even at 180 degrees.
        int longiVal = (int) (Math.abs(longitude) * 60 * 30000); // 经度
        dos.write(ProtocolUtil.intToHexBytes(longiVal));

        int latVal = (int) (Math.abs(latitude) * 60 * 30000); // 纬度
        dos.write(ProtocolUtil.intToHexBytes(latVal));

        dos.writeChar(mcc);
        dos.write(mnc);
        dos.writeChar(lac);
        // 基站编码只取低3字节
        byte[] ciBuff = ProtocolUtil.intTo4Byte(ci);
        dos.write(ciBuff, 1, 3);
        dos.write(imageType);

        dos.write(writeDescription(description));
        // 日期时间
        dos.writeByte(datetime.get(Calendar.YEAR) - 2000);
        dos.writeByte(datetime.get(Calendar.MONTH) + 1);
        dos.writeByte(datetime.get(Calendar.DAY_OF_MONTH));
        dos.writeByte(datetime.get(Calendar.HOUR_OF_DAY));
        dos.writeByte(datetime.get(Calendar.MINUTE));
        dos.writeByte(datetime.get(Calendar.SECOND));
        dos.writeChar(endSign);
        byte[] result = bos.toByteArray();

        close();
        return result;
    }

    /**
     * 将String消息文字转换为GBK的byte[]
     *
     * @param msgContent 消息文字
     * @return 50长度byte[]
     */
    private byte[] writeDescription(String msgContent) {
        // The result is always exactly 50 bytes. An empty description gives all zeros, a longer
        // GBK encoding is cut at 50 bytes, and a shorter one is zero-padded.
        int msgLen = 50;
        byte[] result = new byte[msgLen];
        if (msgContent.length() == 0) {
            return result;
        }
        
        try {
            result = new byte[msgLen];
            byte[] contentByte = msgContent.getBytes("GBK");
            for (int i = 0; i < msgLen; i++) {
                if (i < contentByte.length) {
                    result[i] = contentByte[i];
                } else {
                    break;
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int length() {
        return 0;
    }
}
