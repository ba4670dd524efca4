package com.mivorio.dev614087.app988445;

final class Audio546443$18 implements Runnable {
				final Audio546443 this$0;
				
				final AudioItem val$item;

				Audio546443$18(final Audio546443 audio, final AudioItem audioItem) {
					super();
					this.this$0 = audio;
					this.val$item = audioItem;
				}

				@Override
				public final void run() {
					// Fills the same fields as the callback does without track info, but
					// access$5500 runs before the fields are set.
					this.this$0.removeDialog(3);
					Audio546443.access$5300(this.this$0);
					Audio546443.access$5500(this.this$0);
					this.this$0.infoTitle = this.val$item.title;
					this.this$0.infoArtist = "";
					this.this$0.infoAlbum = "";
					this.this$0.infoGenre = "";
					this.this$0.infoComment = "";
					this.this$0.infoPath = this.val$item.path;
					Audio546443.access$5100(this.this$0);
					this.this$0.trackInfoLoaded = true;
					this.this$0.showDialog(2);
				}
			}
