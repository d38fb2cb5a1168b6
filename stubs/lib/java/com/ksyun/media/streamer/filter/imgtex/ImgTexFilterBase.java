// Stand-in for the KSY streaming SDK: a GPU texture image filter (none is applied here).
package com.ksyun.media.streamer.filter.imgtex;

public abstract class ImgTexFilterBase extends ImgFilterBase {
}
