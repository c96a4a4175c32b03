/*
 * JPA entity that ties a category label to the absolute path of one stored video file. The id
 * column is filled by the database on insert, so new instances are saved with a null id.
 */
package com.briririo.vedio.stream.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Data
@AllArgsConstructor
@NoArgsConstructor
public class VideoEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String category;
    /** Absolute path of the stored video file. */
    private String filePath;
}
