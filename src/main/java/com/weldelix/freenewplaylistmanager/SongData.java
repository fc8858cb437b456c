/*
 * A plain mutable holder for one track's album, year, artist, title, genre and duration, all kept
 * as strings with no parsing or checks. The genre and duration setters also return the value they
 * were given.
 */
package com.weldelix.freenewplaylistmanager;

public class SongData {
	private String album;
	private String year;
	private String artist;
	private String title;
	private String genre;
	private String duration;

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	public String getArtist() {
		return artist;
	}

	public String getTitle() {
		return title;
	}
	
	public String getGenre() {
		return genre;
	}
	
	public String getDuration() {
		return duration;
	}

	public void setAlbum(String album) 
	{
		this.album = album;
	}

	public void setYear(String year)
	{
		this.year = year;
	}

	public void setArtist(String artist) 
	{
		this.artist = artist;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
	
	/**
	 * Returns the same genre string it stores, so a caller can assign and use the value in one
	 * expression.
	 */
	public String setGenre(String genre)
	{
		this.genre = genre;
		return genre;
	}
	
	public String setDuration(String duration)
	{
		this.duration = duration;
		return duration;
	}
}
