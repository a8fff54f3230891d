/*
 * Describes one image upload and, optionally, a dish to create with it, and carries this between
 * Android components as a Parcel. writeToParcel and the private Parcel constructor must handle the
 * same fields in the same order. The parcel stores no field names, so adding a field to one side
 * but not the other shifts every later value. Android rebuilds instances through CREATOR, which
 * calls the private constructor.
 */
package com.quavivio.merchant.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class UploadImage implements Parcelable {
    public String uid;
    public int imageType;// 图片类型
    public int isEnd;// 是否是最后一包
    public long key;// 该图片的唯一标记
    public int packetNum;// 包序号
    public String mediaFilePath;// 多媒体文件路径
    public int uploadedLength;// 图片已上传进度
    public int fileSize;// 图片总大小
    public double longitude;// 经度
    public double latitude;// 纬度
    public Date uploadTime;// 最后更新时间
    public String description;// 图片描述
    public boolean isCreateDelicacy; // 创建美食
    public String restaurantName; // 餐厅名
    public String restaurantAddress; // 餐厅地址
    public double restaurantLng; // 餐厅经度
    public double restaurantLat; // 餐厅纬度
    public String dishName; // 菜名
    public int dishPrice; // 菜价
    
    /**
     * Public no-argument constructor for building an instance field by field. It is required
     * because declaring the private Parcel constructor removes Java's implicit default
     * constructor.
     */
    public UploadImage() {
        
    }
    
    @Override
    public int describeContents() {
        // Nothing here is a file descriptor, so no special content flags are reported.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uid);
        dest.writeInt(this.imageType);
        dest.writeInt(this.isEnd);
        dest.writeLong(this.key);
        dest.writeInt(this.packetNum);
        dest.writeString(this.mediaFilePath);
        dest.writeInt(this.uploadedLength);
        dest.writeInt(this.fileSize);
        // uploadTime is written before longitude and latitude, not in declaration order; the
        // constructor reads it at the same position. The Date goes through Java serialization.
        dest.writeSerializable(this.uploadTime);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.latitude);
        dest.writeString(this.description);
        // The boolean is stored as one byte, 1 for true and 0 for false, because it has to fit the
        // Parcel's byte write; reading compares against 1.
        dest.writeByte((byte) (isCreateDelicacy ? 1 : 0));
        dest.writeString(this.restaurantName);
        dest.writeString(this.restaurantAddress);
        dest.writeDouble(this.restaurantLng);
        dest.writeDouble(this.restaurantLat);
        dest.writeString(this.dishName);
        dest.writeInt(this.dishPrice);
    }
    
    /**
     * Restores the fields in exactly the order writeToParcel wrote them; only CREATOR calls it.
     */
    private UploadImage(Parcel in) {
        this.uid = in.readString();
        this.imageType = in.readInt();
        this.isEnd = in.readInt();
        this.key = in.readLong();
        this.packetNum = in.readInt();
        this.mediaFilePath = in.readString();
        this.uploadedLength = in.readInt();
        this.fileSize = in.readInt();
        this.uploadTime = (Date) in.readSerializable();
        this.longitude = in.readDouble();
        this.latitude = in.readDouble();
        this.description = in.readString();
        // Any byte other than 1 reads back as false.
        this.isCreateDelicacy = in.readByte() == 1;
        this.restaurantName = in.readString();
        this.restaurantAddress = in.readString();
        this.restaurantLng = in.readDouble();
        this.restaurantLat = in.readDouble();
        this.dishName = in.readString();
        this.dishPrice = in.readInt();
    }
    
    /**
     * Android finds this field by its name, CREATOR, to recreate UploadImage objects from a
     * Parcel, so it must stay public, static and named this way.
     */
    public static final Parcelable.Creator<UploadImage> CREATOR = new Parcelable.Creator<UploadImage>() {
        @Override
        public UploadImage createFromParcel(Parcel source) {
            return new UploadImage(source);
        }
        
        @Override
        public UploadImage[] newArray(int size) {
            // Returns an array of nulls of the requested size for the caller to fill.
            return new UploadImage[size];
        }
    };
    
    @Override
    public String toString() {
        // Debug text listing every field. uploadTime prints through Date.toString, and null fields
        // print as "null".
        return "UploadImage [uid=" + uid + ", imageType=" + imageType + ", isEnd=" + isEnd + ", key=" + key
                + ", packetNum=" + packetNum + ", mediaFilePath=" + mediaFilePath + ", uploadedLength="
                + uploadedLength + ", fileSize=" + fileSize + ", longitude=" + longitude + ", latitude=" + latitude
                + ", uploadTime=" + uploadTime + ", description=" + description + ", isCreateDelicacy="
                + isCreateDelicacy + ", restaurantName=" + restaurantName + ", restaurantAddress=" + restaurantAddress
                + ", restaurantLng=" + restaurantLng + ", restaurantLat=" + restaurantLat + ", dishName=" + dishName
                + ", dishPrice=" + dishPrice + "]";
    }
    
}
