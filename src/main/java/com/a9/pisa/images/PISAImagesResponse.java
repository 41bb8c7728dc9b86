/*
 * Response of an images request. The list is created when the object is constructed, so a JSON
 * answer without an images key leaves it empty.
 */
package com.a9.pisa.images;

import com.a9.pisa.PISAResponse;
import com.a9.pisa.search.models.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * The images of a product. The list is empty, not null, when the server sends none.
 */
public class PISAImagesResponse extends PISAResponse {
    private List<Image> images = new ArrayList<Image>();

    public List<Image> getImages() {
        return images;
    }
}
