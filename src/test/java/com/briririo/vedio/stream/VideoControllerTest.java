/*
 * Runs end-to-end tests against the application on a random port, with an in-memory H2 database.
 * Every test uploads through the multipart save endpoint and then exercises listing by category,
 * streaming by id and by file name, byte ranges, error statuses and CORS preflight. Each upload
 * first writes the same ten-byte CONTENT to a temporary file, so every expected size, range and
 * Content-Range is worked out against length 10. Streaming by name finds files because the save
 * endpoint stores them in the application's video folder under their original names.
 */
package com.briririo.vedio.stream;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:h2:mem:videos")
class VideoControllerTest {

    /**
     * Ten ASCII digits, so each byte's character matches its offset and a range's expected body is
     * easy to read: 2-5 gives "2345".
     */
    private static final byte[] CONTENT = "0123456789".getBytes();

    @Autowired
    private TestRestTemplate rest;

    @TempDir
    private Path uploads;

    private long upload(String category, String name) throws Exception {
        var form = new LinkedMultiValueMap<String, Object>();
        form.add("category", category);
        form.add("file", new FileSystemResource(Files.write(uploads.resolve(name), CONTENT)));
        String body = rest.postForEntity("/api/videos/save", form, String.class).getBody();
        assertThat(body).startsWith("Uploaded successfully! ID = ");
        // The id follows "ID = ", so indexOf('=') + 2 skips the equals sign and the space.
        return Long.parseLong(body.substring(body.indexOf('=') + 2));
    }

    private ResponseEntity<byte[]> get(String path, String range) {
        HttpHeaders headers = new HttpHeaders();
        // A null range sends no Range header, which exercises the full-file path.
        if (range != null) {
            headers.set(HttpHeaders.RANGE, range);
        }
        return rest.exchange("/api/videos/stream/" + path, HttpMethod.GET, new HttpEntity<>(headers), byte[].class);
    }

    @Test
    void listsTheIdsOfEachCategory() throws Exception {
        long cat = upload("cats", "cat.mp4");
        long dog = upload("dogs", "dog.mp4");
        assertThat(rest.getForObject("/api/videos/list?groupId=cats", Long[].class)).containsExactly(cat);
        assertThat(rest.getForObject("/api/videos/list?groupId=dogs", Long[].class)).containsExactly(dog);
        // A category with no uploads yields an empty array rather than an error.
        assertThat(rest.getForObject("/api/videos/list?groupId=none", Long[].class)).isEmpty();
    }

    @Test
    void streamsAStoredVideoById() throws Exception {
        ResponseEntity<byte[]> found = get("id/" + upload("films", "film.mp4"), null);
        assertThat(found.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(found.getHeaders().getContentType()).hasToString("video/mp4");
        assertThat(found.getBody()).isEqualTo(CONTENT);
        // No upload in these tests reaches this id, so the lookup finds no row and returns 404.
        assertThat(get("id/999999", null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void streamsAFileByNameWithRanges() throws Exception {
        upload("clips", "clip.mp4");
        ResponseEntity<byte[]> part = get("clip.mp4", "bytes=2-5");
        assertThat(part.getStatusCode()).isEqualTo(HttpStatus.PARTIAL_CONTENT);
        assertThat(part.getHeaders().getFirst(HttpHeaders.CONTENT_RANGE)).isEqualTo("bytes 2-5/10");
        assertThat(part.getBody()).isEqualTo("2345".getBytes());
        // The end 99 lies past the 10-byte file and is clamped to 9, leaving a single byte.
        ResponseEntity<byte[]> tail = get("clip.mp4", "bytes=9-99");
        assertThat(tail.getHeaders().getFirst(HttpHeaders.CONTENT_RANGE)).isEqualTo("bytes 9-9/10");
        assertThat(tail.getBody()).isEqualTo("9".getBytes());
        assertThat(get("clip.mp4", null).getBody()).isEqualTo(CONTENT);
    }

    @Test
    void refusesMissingFilesAndUnservableRanges() throws Exception {
        // Uploading first makes sure the 416 checks below reach the range logic instead of the
        // missing-file path.
        upload("clips", "short.mp4");
        assertThat(get("missing.mp4", null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // "bytes=10-" starts exactly at the file length, and "items=0-1" fails the bytes pattern;
        // both must get 416 with the real size.
        for (String range : List.of("bytes=10-", "items=0-1")) {
            ResponseEntity<byte[]> refused = get("short.mp4", range);
            assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE);
            assertThat(refused.getHeaders().getFirst(HttpHeaders.CONTENT_RANGE)).isEqualTo("bytes */10");
        }
    }

    @Test
    void allowsOnlyTheConfiguredCorsOrigins() {
        HttpHeaders preflight = new HttpHeaders();
        preflight.setAccessControlRequestMethod(HttpMethod.GET);
        preflight.setOrigin("http://localhost:5173");
        HttpHeaders allowed = rest.exchange("/api/videos/list", HttpMethod.OPTIONS, new HttpEntity<>(preflight), String.class).getHeaders();
        // An allowed origin is echoed back, together with permission to send credentials.
        assertThat(allowed.getAccessControlAllowOrigin()).isEqualTo("http://localhost:5173");
        assertThat(allowed.getAccessControlAllowCredentials()).isTrue();
        preflight.setOrigin("http://evil.example");
        // An origin outside the configured set is refused at preflight with 403.
        assertThat(rest.exchange("/api/videos/list", HttpMethod.OPTIONS, new HttpEntity<>(preflight), String.class).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);
    }
}
