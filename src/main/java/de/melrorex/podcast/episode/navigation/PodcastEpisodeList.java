/*
 * Shows the episodes of PodcastEpisodeListModel as PodcastEpisodeItem rows in a scrollable
 * vertical box, kept in step with the model by a list-change listener. Removed models drop their
 * row. Added models get a new row, appended when the box is empty and otherwise inserted where
 * compareTo against existing rows places it. Scrolling to 80 percent or more calls
 * expandCurrentView, and a channel change scrolls back to the top.
 */
package de.melrorex.podcast.episode.navigation;

import de.melrorex.singleton.Component;
import de.melrorex.singleton.Initialization;
import de.melrorex.singleton.Inject;

import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

@Component(makeAutoInstance = true)
public final class PodcastEpisodeList extends VBox{

	@Inject
	private PodcastEpisodeListModel episodeList;
	private VBox listWrapper;
	private ScrollPane scroller;
	
	private PodcastEpisodeList() {
		
	}
	
	@Initialization
	private void init() {
		this.listWrapper = new VBox();
		this.scroller = new ScrollPane(listWrapper);
		this.scroller.setFitToWidth(true);
		this.scroller.setFitToHeight(true);
		this.getChildren().add(this.scroller);
		
		this.scroller.vvalueProperty().addListener((InvalidationListener) e -> {
			// With the default vvalue range of 0 to 1, this fires on every scroll movement at or
			// past 0.8. So expandCurrentView can be called many times during one scroll.
			if(((DoubleProperty)e).doubleValue() >= 0.8)
				this.episodeList.expandCurrentView();
		});
		
		this.episodeList.addListener(new ListChangeListener<PodcastEpisodeModel>() {

			@Override
			public void onChanged(Change<? extends PodcastEpisodeModel> event) {
				// Every change block is read. next() must come before getRemoved or
				// getAddedSubList.
				while(event.next()) {
				
					if(event.getRemovedSize() > 0) {
						for(PodcastEpisodeModel m : event.getRemoved()) {
							for(Node n : PodcastEpisodeList.this.listWrapper.getChildren()) {
								// The cast holds because this listener adds only
								// PodcastEpisodeItemUI nodes to the box.
								PodcastEpisodeItem i = ((PodcastEpisodeItem.PodcastEpisodeItemUI)n).getBusinessComponent();
							
								if(i.getPodcastModel().equals(m)) {
									PodcastEpisodeList.this.listWrapper.getChildren().remove(i.getUIComponent());
									// Stops after the first matching row, which also avoids
									// changing the child list while iterating it.
									break;
								}
							}
						}
					}
				
					if(event.getAddedSize() > 0) {
						if(PodcastEpisodeList.this.listWrapper.getChildren().isEmpty()) {
							// With no existing rows, the batch is appended in the order it
							// arrived, without comparing.
							for(PodcastEpisodeModel m: event.getAddedSubList()) {
								PodcastEpisodeItem pi = new PodcastEpisodeItem(m);
								PodcastEpisodeList.this.listWrapper.getChildren().add(pi.getUIComponent());
							}
						}else {
							for(PodcastEpisodeModel m: event.getAddedSubList()) {
							
								// The position is computed per model, so rows inserted earlier in
								// the same batch are taken into account.
								int position = getPosition(m);
								PodcastEpisodeItem pi = new PodcastEpisodeItem(m);
								PodcastEpisodeList.this.listWrapper.getChildren().add(position, pi.getUIComponent());
							}
						
						
						}
					}
				}
				
			}

			private int getPosition(PodcastEpisodeModel m) {
				int position = 0;
				for(Node n : PodcastEpisodeList.this.listWrapper.getChildren()) {
					PodcastEpisodeModel i = ((PodcastEpisodeItem.PodcastEpisodeItemUI)n).getBusinessComponent().getPodcastModel();
					// A result of 0 or 1 places m before row i, and -1 moves past it; the switch
					// covers only those three values. Example: results -1, -1, 1 give position 2,
					// so the row is inserted before the third row.
					switch(m.compareTo(i)) {
					case 0:
						return position;
					case 1:
						return position;
					case -1:
						position++;
						break;
					}					
				}
				// When m ranks after every row, the position equals the child count, so the row is
				// appended.
				return position;
			}
		});
		
		// Any change of the current channel resets the scroll position to the top.
		this.episodeList.currentPodcastChannelModel().addListener(
				(observable, oldValue, newValue) -> this.scroller.setVvalue(0));
	}
	
	

	
	
}
