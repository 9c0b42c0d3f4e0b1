package de.melrorex.podcast.episode.navigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public final class EpisodeListComparator {
	
	/**
	 * Sorts a copy, then replaces the list contents, so the list must support clear and addAll.
	 */
	public void sort(List<PodcastEpisodeModel> list) {
		List<PodcastEpisodeModel> sortList = new ArrayList<PodcastEpisodeModel>();
		sortList.addAll(list);
		sortList.sort(new Comparator<PodcastEpisodeModel>() {
		    @Override
		    public int compare(PodcastEpisodeModel o1, PodcastEpisodeModel o2) {
		    	return compareEpisode(o1, o2);
		    }
		});
		
		list.clear();
		list.addAll(sortList);
	}
	
	/**
	 * Newer dates come first, because o2's date is compared to o1's. Equal dates fall back to
	 * ascending title. A null o1, or a null o2 date, puts o1 after, and a null o1 date puts it
	 * before; a null title sorts after a title.
	 */
	int compareEpisode(PodcastEpisodeModel o1, PodcastEpisodeModel o2) {
		if((o1 == null) && (o2 == null))
			return 0;
		
		if(o1 == null)
			return 1;
		
		if(o2 == null)
			return -1;
		
		Date date = o2.getDate();
		
		if(date == null)
			return o1.getDate() == null ? 0 : 1;
		
		if(o1.getDate() == null)
			return -1;
		
		int result = date.compareTo(o1.getDate());
		
		if(result == 0) {
			String title = o1.getTitle();
			
			if(title == null)
				return o2.getTitle() == null ? 0 : 1;
			
			if(o2.getTitle() == null)
				return -1;
			
			return title.compareTo(o2.getTitle());
		}
		
		return result;
	}
}
