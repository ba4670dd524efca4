package com.mivorio.dev614087.app988445;

final class Audio546443$16 implements ItemInfoTask.ItemCallback {
				final Audio546443 this$0;
				
				final AudioItem val$item;

				Audio546443$16(final Audio546443 audio, final AudioItem audioItem) {
					super();
					this.this$0 = audio;
					this.val$item = audioItem;
				}

				@Override
				public final void onResult(final LoadResult result) {
					Audio546443.access$3300(this.this$0, this.val$item, result);
				}

				@Override
				public final void onError(final String s, final int n) {
					// Only error codes -3 and -1 keep the message. Other codes are ignored.
					if (n == -3 || n == -1) {
						this.this$0.errorMessage = s;
					}
				}
			}
