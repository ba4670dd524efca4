package com.mivorio.dev614087.app988445;

import android.widget.Toast;

final class Audio546443$19 implements Runnable {
				final Audio546443 this$0;

				Audio546443$19(final Audio546443 audio) {
					super();
					this.this$0 = audio;
				}

				@Override
				public final void run() {
					// Removes dialog 3 and shows a long toast. No info fields change.
					this.this$0.removeDialog(3);
					Toast.makeText(this.this$0,
							R.string.unable_to_get_track_info, 1).show();
				}
			}
