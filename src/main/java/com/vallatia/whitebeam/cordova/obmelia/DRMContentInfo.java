/*
 * Serializable holder for one content item: its URI, the DRMContent handle and optional text
 * metadata, all stored as public fields. ContentHandler.createContentInfo fills only
 * contentLocation and drmContent, and other callers can set the rest. Sorting uses title alone
 * with nulls first, equality compares every field, and the hash uses contentLocation, title and
 * streamLive. Equal objects therefore always hash alike. Two items with the same title compare as
 * 0 even when they are not equal, so a sorted set keeps only one of them.
 */
package com.vallatia.whitebeam.cordova.obmelia;

import com.obmelia.drmagent.v2.DRMContent;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;

/**
 * Uses the raw Comparable type, so compareTo casts its argument: a different type throws
 * ClassCastException, and null throws NullPointerException.
 */
public class DRMContentInfo implements Serializable, Comparable {

    /**
     * URI the content was created from. It is null until set, for example by createContentInfo.
     */
    public URI contentLocation;
    public String title;
    public String container;

    public String thumbnail;

    public String mAudioCodec;
    public String mVideoCodec;

    public String mAudioChannels;

    /**
     * Width, height and the other technical fields are text, so equals compares "720" and "0720"
     * as different values.
     */
    public String mWidth;
    public String mHeight;
    public String mBitDepth;
    public String mBitRate;
    public String mFramerate;

    /**
     * Only the flag and the URI and title feed hashCode.
     */
    public boolean streamLive;
    public String mRuntime;

    public String picture;
    public String author;
    /**
     * Text field whose name marks it as a license URL override. Nothing in this class reads it.
     */
    public String laUrlOverride;
    public String mShortDescription;
    public String mLongDescription;
    /**
     * Handle returned by the agent. equals and toString rely on its own equals and toString.
     */
    public DRMContent drmContent;

    public String genres;
    public String language;


    public String contentDescriptorLocation;
    public String localFileServerPath;


    /**
     * Prints every field, with labels starting with "m" whatever the field name is, in an order
     * different from the declarations.
     */
    @Override
    public String toString() {
        return "DRMContentInfo{" +
                "mAudioChannels='" + mAudioChannels + '\'' +
                ", mDRMContent=" + drmContent +
                ", mContentDescriptorLocation='" + contentDescriptorLocation + '\'' +
                ", mContentLocation=" + contentLocation +
                ", mTitle='" + title + '\'' +
                ", mLaURLOverride='" + laUrlOverride + '\'' +
                ", mStreamLive='" + streamLive + '\'' +
                ", mAuthor='" + author + '\'' +
                ", mGenres='" + genres + '\'' +
                ", mLanguage='" + language + '\'' +
                ", mShortDescription='" + mShortDescription + '\'' +
                ", mLongDescription='" + mLongDescription + '\'' +
                ", mContainer='" + container + '\'' +
                ", mAudioCodec='" + mAudioCodec + '\'' +
                ", mVideoCodec='" + mVideoCodec + '\'' +
                ", mWidth='" + mWidth + '\'' +
                ", mHeight='" + mHeight + '\'' +
                ", mBitDepth='" + mBitDepth + '\'' +
                ", mBitRate='" + mBitRate + '\'' +
                ", mFramerate='" + mFramerate + '\'' +
                ", mRuntime='" + mRuntime + '\'' +
                ", mPicture='" + picture + '\'' +
                ", mThumbnail='" + thumbnail + '\'' +
                ", mLocalFileServerPath='" + localFileServerPath + '\'' +
                '}';
    }

    /**
     * Null titles sort first: null against "A" gives -1 and "A" against null gives 1. Non-null
     * titles compare case-sensitively, so "B" sorts before "a" because 66 is less than 97.
     */
    @Override
    public int compareTo(Object object) {
        DRMContentInfo other = (DRMContentInfo) object;

        if (title == null) return other.title == null ? 0 : -1;
        if (other.title == null) return 1;
        return title.compareTo(other.title);
    }

    /**
     * Compares every field null-safely. The instanceof test also lets subclasses of this class
     * compare as equal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof DRMContentInfo)) return false;

        DRMContentInfo that = (DRMContentInfo) object;

        if (streamLive != that.streamLive) return false;
        if (mAudioChannels != null ? !mAudioChannels.equals(that.mAudioChannels) : that.mAudioChannels != null)
            return false;
        if (mAudioCodec != null ? !mAudioCodec.equals(that.mAudioCodec) : that.mAudioCodec != null)
            return false;
        if (author != null ? !author.equals(that.author) : that.author != null) return false;
        if (mBitDepth != null ? !mBitDepth.equals(that.mBitDepth) : that.mBitDepth != null)
            return false;
        if (mBitRate != null ? !mBitRate.equals(that.mBitRate) : that.mBitRate != null) return false;
        if (container != null ? !container.equals(that.container) : that.container != null)
            return false;
        if (contentDescriptorLocation != null ? !contentDescriptorLocation.equals(that.contentDescriptorLocation) : that.contentDescriptorLocation != null)
            return false;
        if (contentLocation != null ? !contentLocation.equals(that.contentLocation) : that.contentLocation != null)
            return false;
        if (drmContent != null ? !drmContent.equals(that.drmContent) : that.drmContent != null)
            return false;
        if (mFramerate != null ? !mFramerate.equals(that.mFramerate) : that.mFramerate != null)
            return false;
        if (genres != null ? !genres.equals(that.genres) : that.genres != null) return false;
        if (mHeight != null ? !mHeight.equals(that.mHeight) : that.mHeight != null) return false;
        if (laUrlOverride != null ? !laUrlOverride.equals(that.laUrlOverride) : that.laUrlOverride != null)
            return false;
        if (language != null ? !language.equals(that.language) : that.language != null)
            return false;
        if (localFileServerPath != null ? !localFileServerPath.equals(that.localFileServerPath) : that.localFileServerPath != null)
            return false;
        if (mLongDescription != null ? !mLongDescription.equals(that.mLongDescription) : that.mLongDescription != null)
            return false;
        if (picture != null ? !picture.equals(that.picture) : that.picture != null) return false;
        if (mRuntime != null ? !mRuntime.equals(that.mRuntime) : that.mRuntime != null)
            return false;
        if (mShortDescription != null ? !mShortDescription.equals(that.mShortDescription) : that.mShortDescription != null)
            return false;
        if (thumbnail != null ? !thumbnail.equals(that.thumbnail) : that.thumbnail != null)
            return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (mVideoCodec != null ? !mVideoCodec.equals(that.mVideoCodec) : that.mVideoCodec != null)
            return false;
        return !(mWidth != null ? !mWidth.equals(that.mWidth) : that.mWidth != null);

    }

    @Override
    public int hashCode() {
        // Only three fields are hashed, so items differing only in other metadata collide, yet
        // equal items always share these three values.
        return Arrays.hashCode(new Object[]{contentLocation, title, streamLive});
    }

}
