package de.melrorex.resource.images;

public enum DefaultImages {

	RSS("application-rss.png"), clear("cleaning_services.svg"), New_Episodes("new_episodes.svg");

	private String location;

	private final static String ICON_PATH = "/de/melrorex/icons/";

	private DefaultImages(String location) {
		// The leading slash makes an absolute classpath path, e.g.
		// "/de/melrorex/icons/application-rss.png".
		this.location = ICON_PATH + location;
	}

	public String getLocation() {
		return location;
	}

}
