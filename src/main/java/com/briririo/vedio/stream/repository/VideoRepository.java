/*
 * Spring Data JPA repository giving CRUD access to VideoEntity rows keyed by Long id.
 */
package com.briririo.vedio.stream.repository;

import com.briririo.vedio.stream.entity.VideoEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface VideoRepository extends JpaRepository<VideoEntity, Long> {
    /**
     * Spring Data derives an equality query on category from the method name.
     */
    List<VideoEntity> findByCategory(String category);
}
