/*
 * Declares the service contract the controller relies on for storing uploads, streaming file bytes
 * whole or by range, and finding videos by category or id.
 */
package com.briririo.vedio.stream.service;

import com.briririo.vedio.stream.entity.VideoEntity;

import java.io.IOException;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public interface MediaStreamLoader {


    VideoEntity uploadFromMultipartFile(String category, MultipartFile file) throws IOException;

    ResponseEntity<StreamingResponseBody> loadEntireMediaFile(String filePath) throws IOException;

    /**
     * Receives the raw HTTP Range header value, which the controller passes as null when absent.
     */
    ResponseEntity<StreamingResponseBody> loadPartialMediaFile(String filePath, String rangeHeader) throws IOException;

    /**
     * Overload taking byte bounds that have already been worked out.
     */
    ResponseEntity<StreamingResponseBody> loadPartialMediaFile(String filePath, long startByte, long endByte) throws IOException;

    /**
     * Returns ids only.
     */
    List<Long> getVedioIdsForCategory(String category);

    ResponseEntity<StreamingResponseBody> getVideoById(Long id);
}
