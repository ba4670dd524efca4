package com.mivorio.dev614087.app988445;

final class Audio546444$17 implements DialogCallback {
				final Audio546444 this$0;
				
				final AudioItem val$item;

				Audio546444$17(final Audio546444 audio, final AudioItem audioItem) {
					super();
					this.this$0 = audio;
					this.val$item = audioItem;
				}

				@Override
				public final void onResult(final TrackInfo trackInfo) {
					// Dialog 3 is removed before the fields are filled. Dialog 2 is shown last,
					// after trackInfoLoaded is set.
					this.this$0.removeDialog(3);
					Audio546444.access$5300(this.this$0);
					this.this$0.infoTitle = this.val$item.title;
					if (trackInfo != null) {
						this.this$0.infoArtist = trackInfo.artist;
						this.this$0.infoAlbum = trackInfo.album;
						this.this$0.infoGenre = trackInfo.genre;
					} else {
						// A null trackInfo leaves artist, album and genre empty rather than null.
						this.this$0.infoArtist = "";
						this.this$0.infoAlbum = "";
						this.this$0.infoGenre = "";
					}
					this.this$0.infoComment = "";
					this.this$0.infoPath = this.val$item.path;
					Audio546444.access$5100(this.this$0);
					this.this$0.trackInfoLoaded = true;
					Audio546444.access$5500(this.this$0);
					this.this$0.showDialog(2);
				}
			}
