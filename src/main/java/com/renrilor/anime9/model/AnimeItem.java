/*
 * Holds the fields of one card. TitleListActivity's ListTask fills it and AnimeAdapter reads it.
 * No field is checked, so any field may stay null, such as type when a card has no labels.
 */
package com.renrilor.anime9.model;

/**
 * One title card of a list page: its id on the site, title, thumbnail, episode label and type
 * labels (e.g. "Dub, Movie").
 */
public class AnimeItem {

    /**
     * animeId is the value a tap passes to AnimeActivity as the "animeId" extra.
     */
    private String animeId, title, imageUrl, episode, type;

    public String getAnimeId() {
        return animeId;
    }

    public void setAnimeId(String animeId) {
        this.animeId = animeId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getEpisode() {
        return episode;
    }

    public void setEpisode(String episode) {
        this.episode = episode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
