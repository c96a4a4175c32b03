/*
 * Exposes the REST endpoints for uploading videos, listing video ids by group, and streaming by
 * database id or by file name. Each endpoint hands its work to MediaStreamLoader. The name-based
 * stream first turns the requested name into a path under a "video" folder beside the application
 * home directory.
 */
package com.briririo.vedio.stream.controller;

import com.briririo.vedio.stream.Application;
import com.briririo.vedio.stream.entity.VideoEntity;
import com.briririo.vedio.stream.service.MediaStreamLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequestMapping("/api/videos")
public class VideoController {

    @Autowired
    private MediaStreamLoader mediaLoaderService;

    @PostMapping("save")
    public ResponseEntity<String> uploadLocalVideo(
            @RequestParam("category") String category,
            @RequestParam("file") MultipartFile file) {
        try {
            // Any exception, checked or runtime, ends in the catch below.
            VideoEntity saved = mediaLoaderService.uploadFromMultipartFile(category, file);
            return ResponseEntity.ok("Uploaded successfully! ID = " + saved.getId());
        } catch (Exception e) {
            // The exception message goes back to the client in the 500 body.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Failed to upload video: " + e.getMessage());
        }
    }

    @GetMapping("/list")
    public ResponseEntity<List<Long>> getVideoList(@RequestParam String groupId) {
        // The groupId parameter is passed on as the category to match.
        List<Long> videos = mediaLoaderService.getVedioIdsForCategory(groupId);
        System.out.println(videos);
        return ResponseEntity.ok(videos);
    }

    @GetMapping("/stream/id/{id}")
    public ResponseEntity<StreamingResponseBody> streamVideo(@PathVariable Long id) {
        // The service builds the full response, including status and headers.
        return  mediaLoaderService.getVideoById(id);
    }

    @GetMapping("/stream/{filename}")
    public ResponseEntity<StreamingResponseBody> streamVideo(@PathVariable String filename, @RequestHeader(value = "Range", required = false) String rangeHeader) throws IOException {
        try {
            // 应用程序根路径
            ApplicationHome home = new ApplicationHome(Application.class);
            String rootPath = home.getDir().getPath(); 
            Path videoDir = Paths.get(rootPath, "video").toAbsolutePath().normalize();
            // Normalizing removes "." and ".." segments, so "../x.mp4" becomes a sibling of
            // videoDir and fails the check below.
            Path filePath = videoDir.resolve(filename).normalize();
            // Names that resolve outside the video folder, or to the folder itself (such as "" or
            // "."), get 404 without touching the file system.
            if (!filePath.startsWith(videoDir) || filePath.equals(videoDir)) {
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);
            }
            String filePathString = filePath.toString();

            System.out.println("Playing file  :" + filePathString);
            // The raw Range value, possibly null, goes to the service for parsing.
            return mediaLoaderService.loadPartialMediaFile(filePathString, rangeHeader);
        } catch (FileNotFoundException e) {
            // This is caught before IOException because it is a subclass, so a missing file gives
            // 404 and other I/O errors give 500.
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        } catch (IOException e) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
