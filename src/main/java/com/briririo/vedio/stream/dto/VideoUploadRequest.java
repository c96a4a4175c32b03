/*
 * Lombok-generated bean pairing a category with a video URL, with both constructors.
 */
package com.briririo.vedio.stream.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class VideoUploadRequest {
    private String category;
    private String videoUrl;
}
