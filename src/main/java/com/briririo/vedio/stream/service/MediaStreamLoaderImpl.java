/*
 * Stores uploaded videos on disk in a "video" folder under the application home directory, records
 * each one through VideoRepository, and serves stored files as whole or byte-range HTTP responses.
 * Every streaming path first calls existingFile, which turns anything that is not a regular file
 * into FileNotFoundException. It then picks the Content-Type from the file name through mediaType.
 * The Range-header overload parses a single "bytes=start-end" range, clamps it to the file size,
 * and hands the numbers to the numeric overload, which writes only those bytes through a
 * FileChannel. Response bodies are lambdas that run later, when Spring writes the response, so
 * reading errors surface only at that point.
 */
package com.briririo.vedio.stream.service;

import com.briririo.vedio.stream.Application;
import com.briririo.vedio.stream.entity.VideoEntity;
import com.briririo.vedio.stream.repository.VideoRepository;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@Service
public class MediaStreamLoaderImpl implements MediaStreamLoader {

    /**
     * Matches a single range only: the start is required and the end is optional. At most 18
     * digits fit below Long.MAX_VALUE, so Long.parseLong cannot overflow. Suffix ranges such as
     * "bytes=-500" and multi-range lists do not match and end up as 416.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");

    @Autowired
    private VideoRepository videoRepository;

    @Override
    public VideoEntity uploadFromMultipartFile(String category, MultipartFile file) throws IOException {
        // The same "video" folder that VideoController streams files from by name.
        Path videoDir = Paths.get(new ApplicationHome(Application.class).getDir().getPath(), "video");
        Files.createDirectories(videoDir);
        // getFileName keeps only the last segment of the client-supplied name, so the copy lands
        // directly in videoDir. A repeated name overwrites the existing file, and any earlier row
        // still points at that same path.
        Path target = videoDir.resolve(Paths.get(file.getOriginalFilename()).getFileName()).toAbsolutePath();
        try (var in = file.getInputStream()) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        // The null id lets the identity column assign one, and the returned entity carries it.
        return videoRepository.save(new VideoEntity(null, category, target.toString()));
    }

    @Override
    public ResponseEntity<StreamingResponseBody> loadEntireMediaFile(String filePath) throws IOException {
        Path path = existingFile(filePath);
        // Size and type are read now, but the bytes are copied only when the body runs.
        // Accept-Ranges tells clients they may follow up with range requests.
        return ResponseEntity.ok()
                .contentType(mediaType(path))
                .contentLength(Files.size(path))
                .header(HttpHeaders.ACCEPT_RANGES, "bytes")
                .body(out -> Files.copy(path, out));
    }

    @Override
    public ResponseEntity<StreamingResponseBody> loadPartialMediaFile(String filePath, String rangeHeader) throws IOException {
        // Without a Range header the client gets the whole file with status 200.
        if (rangeHeader == null || rangeHeader.isBlank()) {
            return loadEntireMediaFile(filePath);
        }
        // The file is checked before the header is parsed, so a missing file throws even when the
        // range is malformed. Its length is also needed for the 416 header.
        long length = Files.size(existingFile(filePath));
        Matcher range = RANGE.matcher(rangeHeader.trim());
        if (range.matches()) {
            long startByte = Long.parseLong(range.group(1));
            // An open or oversized end is clamped to the last byte. For a 10-byte file,
            // "bytes=9-99" gives min(99, 9) = 9, so the range is 9-9.
            long endByte = range.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(range.group(2)), length - 1);
            // A start past the clamped end falls through to 416. For example, "bytes=10-" on 10
            // bytes gives start 10 and end 9, and any range on an empty file gives end -1.
            if (startByte <= endByte) {
                return loadPartialMediaFile(filePath, startByte, endByte);
            }
        }
        return ResponseEntity.status(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE)
                .header(HttpHeaders.CONTENT_RANGE, "bytes */" + length)
                .build();
    }

    @Override
    public ResponseEntity<StreamingResponseBody> loadPartialMediaFile(String filePath, long startByte, long endByte) throws IOException {
        Path path = existingFile(filePath);
        return ResponseEntity.status(HttpStatus.PARTIAL_CONTENT)
                .contentType(mediaType(path))
                .contentLength(endByte - startByte + 1)
                .header(HttpHeaders.ACCEPT_RANGES, "bytes")
                .header(HttpHeaders.CONTENT_RANGE, "bytes " + startByte + "-" + endByte + "/" + Files.size(path))
                .body(out -> {
                    try (FileChannel channel = FileChannel.open(path)) {
                        WritableByteChannel target = Channels.newChannel(out);
                        // Stops early if the file was shortened meanwhile, instead of spinning on zero.
                        long sent = 1;
                        // transferTo may move fewer bytes than asked, so position advances by the
                        // count actually sent and each call asks only for the remainder. Starting
                        // sent at 1 forces the first call.
                        for (long position = startByte; sent > 0 && position <= endByte; position += sent) {
                            sent = channel.transferTo(position, endByte + 1 - position, target);
                        }
                    }
                });
    }

    @Override
    public List<Long> getVedioIdsForCategory(String category) {
        // Gives an empty list when the category has no rows.
        return videoRepository.findByCategory(category).stream().map(VideoEntity::getId).toList();
    }

    @Override
    public ResponseEntity<StreamingResponseBody> getVideoById(Long id) {
        VideoEntity video = videoRepository.findById(id).orElse(null);
        try {
            // Both a missing row and an IOException, including FileNotFoundException from
            // existingFile, become 404.
            return video == null ? ResponseEntity.notFound().build() : loadEntireMediaFile(video.getFilePath());
        } catch (IOException e) {
            // The stored file is gone or can no longer be read.
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * Directories and nonexistent paths are both rejected.
     */
    private static Path existingFile(String filePath) throws FileNotFoundException {
        Path path = Paths.get(filePath);
        if (!Files.isRegularFile(path)) {
            throw new FileNotFoundException(filePath);
        }
        return path;
    }

    private static MediaType mediaType(Path path) {
        // Unknown extensions fall back to application/octet-stream; ".mp4" resolves to video/mp4,
        // which the tests rely on.
        return MediaTypeFactory.getMediaType(path.getFileName().toString()).orElse(MediaType.APPLICATION_OCTET_STREAM);
    }
}
