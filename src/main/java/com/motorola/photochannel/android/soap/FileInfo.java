/*
 * Describes one image in a print order. The local file facts are fixed at construction, while the
 * server file and media ids, upload URL, cart item id and quantity are filled in later as the
 * upload and cart calls proceed.
 */
package com.motorola.photochannel.android.soap;

public class FileInfo {
    

    private boolean shouldCompress;
    private String localPath;
    private String mediaName;
    /**
     * Size as passed by the caller; addFile reads it from the media store row.
     */
    private int fileSizeInBytes;
    
    private String uploadFileID;
    private String mediaID;
    private String uploadURL;
    /**
     * Defaults to one copy; FileUploadManager.getAllFilesQuantities sums these values across the
     * task.
     */
    private Integer quantity = 1;
    private String cartItemID;
    /**
     * Id of the image's media-store thumbnail, looked up by FileUploadManager.addFile.
     */
    private int     thumbId;
    
    public FileInfo(String lp, int fs, String mn, boolean compress, int thId) {
        localPath = lp;
        fileSizeInBytes = fs;
        mediaName = mn;
        
        shouldCompress = compress;
        thumbId = thId;
    }

    public int getThumbId(){return thumbId;}
    public boolean shouldCompress(){return shouldCompress;}
    public String getLocalPath(){return localPath;}
    public String getMediaName(){return mediaName;}
    public int getFileSize(){return fileSizeInBytes;}


    public String getFileId(){return uploadFileID;}
    public void setFileId(String fId){uploadFileID = fId;}

    public String getMediaId(){return mediaID; }
    public void setMediaId(String mId){mediaID = mId;}

    public String getUploadURL(){return uploadURL; }
    public void setUploadURL(String url){uploadURL = url;}

    public int getQuantity(){return quantity;}
    public void setQuantity(int q){quantity = q;}
    
    public void setCartItemID(String cId) {cartItemID = cId;}
    public String getCartItemID() {return cartItemID;}


}
