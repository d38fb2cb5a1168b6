/*
 * Plays a microlesson through MDPlayerFragment, building the play list from the material's
 * attachments and titling it with the material name.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;

import com.valdavio.littleant.modle.Material;
import com.valdavio.littleant.modle.MaterialAttachment;

import java.util.ArrayList;
import java.util.List;

/**
 * 微课播放：依次播放微课资料的各个附件，没有附件时播放资料本身的地址。
 */
@SuppressLint("ValidFragment")
public class RecordPlayFragment extends MDPlayerFragment {

    public RecordPlayFragment(Material material) {
        super(paths(material), material.getName());
    }

    private static List<String> paths(Material material) {
        List<String> paths = new ArrayList<String>();
        if (material.getAttachements() != null) {
            for (MaterialAttachment attachment : material.getAttachements()) {
                // Attachments with a null or empty path are skipped, not added as blank entries.
                if (attachment.getPath() != null && attachment.getPath().length() > 0) {
                    paths.add(attachment.getPath());
                }
            }
        }
        // The material's own path becomes the single entry only when no attachment gave a usable
        // path, and it is added even if it is null.
        if (paths.isEmpty()) {
            paths.add(material.getPath());
        }
        return paths;
    }
}
