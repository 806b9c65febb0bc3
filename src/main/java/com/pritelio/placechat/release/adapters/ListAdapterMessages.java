/*
 * Binds a linked list of chat messages to rows of a list inside ChatActivity, using one message
 * layout per row and deciding for each message whether it sits on the right (its user equals the
 * stored id) or the left, and whether it is text, an image or a sticker. getView resets every
 * visibility it touches, because recycled rows keep the previous message's state. It then hands
 * avatar and bubble styling to displayLogic, and status and time text to
 * updateMessageStatusAndTime. displayLogic looks at the item before the current one, so avatars
 * collapse across runs of messages from one user and the list order shapes the layout. Smile
 * images inside HTML text are resolved through imgGetter, and stickers are read from the download
 * directory before falling back to their URL.
 */
package com.pritelio.placechat.release.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritelio.placechat.release.ImageLoader;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.SmilesLoader;
import com.pritelio.placechat.release.TouchUtils;
import com.pritelio.placechat.release.Utils;
import com.pritelio.placechat.release.activities.ChatActivity;
import com.pritelio.placechat.release.activities.FriendProfileActivity;
import com.pritelio.placechat.release.activities.MyProfileActivity;
import com.pritelio.placechat.release.activities.OriginalImageActivity;
import com.pritelio.placechat.release.models.ModMessageFull;

import java.io.File;
import java.util.LinkedList;

public class ListAdapterMessages extends ArrayAdapter<ModMessageFull> {

	private ChatActivity context;

	private LayoutInflater inflater;
	private Resources res;

	/**
	 * The same list passed to the constructor and to the superclass; it is read by position on
	 * every bind and again inside click listeners, so a listener reads whatever item sits at its
	 * index when tapped.
	 */
	private LinkedList<ModMessageFull> values;
	private ImageLoader imageLoader;

	/**
	 * Read once at construction; a message counts as the local user's own when its user field
	 * equals this id, which selects the right-hand layout.
	 */
	private String myId;
	private String densityCode;

	public ListAdapterMessages(ChatActivity con, LinkedList<ModMessageFull> val) {
		super(con, R.layout.message_left, R.layout.message_right, val);
		context = con;
		values = val;

		res = context.getResources();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		imageLoader = ImageLoader

		.getInstance(context.getApplicationContext());

		myId = SettingsAdapter.ReadId(context);
		densityCode = getDensityCode();
	}

	/**
	 * Set only while the sender-name loop removes characters and cleared right after the ellipsis
	 * is appended, so it carries no state from one getView call to the next.
	 */
	private boolean flag_short;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;

		ViewHolder holder;

		// Inflation happens only when no row is offered for reuse; the holder is stored as the tag
		// so recycled rows skip the view lookups.
		if (view == null) {
			view = inflater.inflate(R.layout.message_layout, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// A non-empty image field marks an image message; the field must not be null here, since
		// equals is called on it.
		holder.isImageMessage = !values.get(position).image.equals("");

		holder.isMyMessage = myId.equals(values.get(position).user);

		// The resets below undo what a previous message left on a recycled row; the avatar bitmaps
		// are cleared so an old face does not show while the new one loads.
		holder.inPlaceIV.setVisibility(View.INVISIBLE);

		holder.ivSenderPhotoLeft.setImageBitmap(null);
		holder.ivSenderPhotoRight.setImageBitmap(null);
		
		holder.isSticker = values.get(position).isSticker;
		holder.message = values.get(position);
		
		holder.stickerIVleft.setVisibility(View.GONE);
		holder.stickerIVright.setVisibility(View.GONE);
		holder.senderNameSticker.setVisibility(View.GONE);
		
		// Stickers hide the bubble's status, time and sender-name views because their status and
		// time go into the separate sticker date views instead; non-sticker rows hide those
		// sticker date views.
		if (holder.isSticker) {
			holder.ivStatusImageLeft.setVisibility(View.GONE);
			holder.ivStatusImageRight.setVisibility(View.GONE);
			
			holder.tvStatusImageLeft.setVisibility(View.GONE);
			holder.tvStatusImageRight.setVisibility(View.GONE);

			holder.tvTimeImageLeft.setVisibility(View.GONE);
			holder.tvTimeImageRight.setVisibility(View.GONE);
			
			holder.tvSenderNameImageLeft.setVisibility(View.GONE);
		} else {
			holder.ivStatusImageLeft.setVisibility(View.VISIBLE);
			holder.ivStatusImageRight.setVisibility(View.VISIBLE);
			
			holder.tvStatusImageLeft.setVisibility(View.VISIBLE);
			holder.tvStatusImageRight.setVisibility(View.VISIBLE);

			holder.tvTimeImageLeft.setVisibility(View.VISIBLE);
			holder.tvTimeImageRight.setVisibility(View.VISIBLE);
			
			holder.tvSenderNameImageLeft.setVisibility(View.VISIBLE);
			
			holder.tvStickerSentDateLeft.setVisibility(View.GONE);
			holder.tvStickerSentDateRight.setVisibility(View.GONE);
		}

		// The avatar on the unused side is made INVISIBLE rather than GONE, so that column still
		// takes up its space in the row.
		if (holder.isMyMessage) {

			holder.rlCloudMessageBackgroundLayoutImageLeft
					.setVisibility(View.GONE);
			holder.rlCloudMessageBackgroundLayoutImageRight
					.setVisibility(View.VISIBLE);

			holder.ivSenderPhotoLeft.setVisibility(View.INVISIBLE);
			holder.ivSenderPhotoRight.setVisibility(View.VISIBLE);

			if (holder.isImageMessage) {
				holder.tvMessageRight.setVisibility(View.GONE);
				holder.ivImageRight.setVisibility(View.VISIBLE);
				holder.progressBarRight.setVisibility(View.VISIBLE);
			} else {
				holder.tvMessageRight.setVisibility(View.VISIBLE);
				holder.ivImageRight.setVisibility(View.GONE);
				holder.progressBarRight.setVisibility(View.GONE);
			}
			
			// The sticker check runs after the text-or-image choice and overrides it by hiding the
			// message text.
			if (holder.isSticker) {
				holder.stickerIVright.setVisibility(View.VISIBLE);
				holder.tvMessageRight.setVisibility(View.GONE);
				
				holder.tvStickerSentDateLeft.setVisibility(View.GONE);
				holder.tvStickerSentDateRight.setVisibility(View.VISIBLE);
								
			}
		} else {

			holder.rlCloudMessageBackgroundLayoutImageLeft
					.setVisibility(View.VISIBLE);
			holder.rlCloudMessageBackgroundLayoutImageRight
					.setVisibility(View.GONE);

			holder.ivSenderPhotoLeft.setVisibility(View.VISIBLE);
			holder.ivSenderPhotoRight.setVisibility(View.INVISIBLE);

			// For other users' messages the left status views are hidden, even after the
			// non-sticker branch above made them visible.
			holder.ivStatusImageLeft.setVisibility(View.GONE);
			holder.tvStatusImageLeft.setVisibility(View.GONE);

			if (holder.isImageMessage) {
				holder.tvMessageLeft.setVisibility(View.GONE);
				holder.ivImageLeft.setVisibility(View.VISIBLE);
				holder.progressBarLeft.setVisibility(View.VISIBLE);
			} else {
				holder.tvMessageLeft.setVisibility(View.VISIBLE);
				holder.ivImageLeft.setVisibility(View.GONE);
				holder.progressBarLeft.setVisibility(View.GONE);
			}
			
			if (holder.isSticker) {
				holder.stickerIVleft.setVisibility(View.VISIBLE);
				holder.tvMessageLeft.setVisibility(View.GONE);
				holder.senderNameSticker.setVisibility(View.VISIBLE);
				
				holder.tvStickerSentDateLeft.setVisibility(View.VISIBLE);
				holder.tvStickerSentDateRight.setVisibility(View.GONE);
			}
		}

		// The sender name is measured with a Paint at text size 64 and trimmed one character at a
		// time until its width drops below 750. For example, a name measuring 800 that drops to
		// 740 after two removals loses two characters and gets "..." appended; the ellipsis is
		// added after the loop, so it is not counted in the width. An empty name measures 0 and is
		// left as is.
		if (!holder.isMyMessage) {
			String finalName = values.get(position).userName;
			Paint mPaint = new Paint();
			mPaint.setTextSize(64);
			float w = mPaint.measureText(finalName, 0, finalName.length());
			// shorten the sender name until it fits
			while (w >= 750) {

				finalName = finalName.substring(0, finalName.length() - 1);

				w = mPaint.measureText(finalName, 0, finalName.length());

				flag_short = true;
			}

			if (flag_short) {
				finalName = finalName + "...";
				flag_short = false;
			}

			// The avatar URL is built from the message's userIMG and the chat avatar dimension
			// converted to whole pixels.
			String imgUrl = Utils.getImageUrlResized(context,
					values.get(position).userIMG, (int) getContext()
							.getResources().getDimension(
									R.dimen.chat_msg_ava_size));

			holder.tvSenderNameImageLeft.setText(finalName);
			holder.senderNameSticker.setText(finalName);

			// displayLogic runs before the message body is bound, so the sticker branch further
			// down can still replace the cloud background it sets.
			displayLogic(holder.ivSenderPhotoLeft,
					holder.rlCloudMessageBackgroundLayoutImageLeft, view,
					holder, false, position, imgUrl);

		} else {

			// The user's own avatar comes from the stored settings, not from a field of the
			// message.
			String imgUrlMe = Utils.getImageUrlResized(context,
					SettingsAdapter.ReadAvatar(getContext()),
					(int) context.getResources().getDimension(
							R.dimen.chat_msg_ava_size));

			displayLogic(holder.ivSenderPhotoRight,
					holder.rlCloudMessageBackgroundLayoutImageRight, view,
					holder, true, position, imgUrlMe);
		}

		System.out
				.println("ListAdapterMessages : holder.isImageMessage : "
						+ holder.isImageMessage + " image url : "
						+ values.get(position).image);

		// Image messages clear the previous bitmap first, so a recycled row does not show another
		// message's picture; the source is then chosen from the form of the image string.
		if (holder.isImageMessage) {
			if (holder.isMyMessage) {
				holder.ivImageRight.setImageBitmap(null);
			} else {
				holder.ivImageLeft.setImageBitmap(null);
			}

			// Local content URI: the image is not uploaded yet
			if (values.get(position).image.indexOf("content") == 0) {
				System.out.println("ABC Image not loaded");
				Bitmap bmp = imageLoader.decodeFromUri(
						values.get(position).image, context);

				if (bmp != null) {
					ImageView iv = null;
					if (holder.isMyMessage) {
						iv = holder.ivImageRight;
					} else {
						iv = holder.ivImageLeft;
					}

					if (iv != null) {
						iv.setImageBitmap(bmp);
						iv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Each image branch opens OriginalImageActivity with an extra key
								// that matches the source kind ("uri", "path" or "url") and
								// needLoadBig set to false, passing 1123 as the request code.
								context.startActivityForResult(new Intent(
										context,
										OriginalImageActivity.class).putExtra(
										"uri", values.get(position).image)
										.putExtra("needLoadBig", false), 1123);
							}
						});
					}
				}
			} else if (values.get(position).image.contains("tmpfile")
					|| values.get(position).image.contains("crop")) {
				// Load a recently added image from a local file
				System.out.println("ABC Image FROM camera");

				ImageView iv = null;
				if (holder.isMyMessage) {
					iv = holder.ivImageRight;
				} else {
					iv = holder.ivImageLeft;
				}

				// Image strings containing "tmpfile" or "crop" are decoded straight from the file
				// at that path during binding.
				Bitmap bmp = imageLoader.decodeFile(new File(
						values.get(position).image));

				iv.setImageBitmap(bmp);

				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.startActivityForResult(new Intent(context,
								OriginalImageActivity.class).putExtra("path",
								values.get(position).image).putExtra(
								"needLoadBig", false), 1123);
					}
				});

			} else { // Load from the URL
				System.out.println("ABC Image loaded");

				ImageView iv = null;
				if (holder.isMyMessage) {
					iv = holder.ivImageRight;
				} else {
					iv = holder.ivImageLeft;
				}

				if (iv != null) {
					// Remote images go through the shared ImageLoader, which is given the target
					// view directly.
					imageLoader.DisplayImage(values.get(position).image, iv,
							false, null);

					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							context.startActivityForResult(new Intent(context,
									OriginalImageActivity.class).putExtra("url",
									values.get(position).image).putExtra(
									"needLoadBig", false), 1123);
						}
					});
				}
			}
		} else {
			// Text is parsed as HTML from taggedMessage, and imgGetter turns embedded image tags
			// into smile drawables.
			if (holder.isMyMessage) {
				if (!holder.isSticker)
				holder.tvMessageRight.setText(Html.fromHtml(values.get(position).taggedMessage, imgGetter, null));
				else {
					// The transparent background replaces the cloud that displayLogic set earlier,
					// so a sticker shows without a bubble; the locally stored sticker file is
					// tried first, and sticker_url is used only when decoding returns null.
					holder.rlCloudMessageBackgroundLayoutImageRight.setBackgroundResource(android.R.color.transparent);
					Bitmap bitmap = getStickerBitmap(values.get(position).sticker_set,values.get(position).sticker_file);
					if (bitmap != null) {
						holder.stickerIVright.setImageBitmap(bitmap);
					} else {
						ImageLoader.getInstance(context).DisplayImage(
								values.get(position).sticker_url,
								holder.stickerIVright, false, null);
					}
				}
			} else {
				if (!holder.isSticker)
				holder.tvMessageLeft.setText(Html.fromHtml(values.get(position).taggedMessage, imgGetter, null));
				else {
					holder.rlCloudMessageBackgroundLayoutImageLeft.setBackgroundResource(android.R.color.transparent);
					Bitmap bitmap = getStickerBitmap(values.get(position).sticker_set,values.get(position).sticker_file);
					if (bitmap != null) {
						holder.stickerIVleft.setImageBitmap(bitmap);
					} else {
						ImageLoader.getInstance(context).DisplayImage(
								values.get(position).sticker_url,
								holder.stickerIVleft, false, null);
					}
				}
			}
		}

		// Status and time are bound after the body, using the holder flags set earlier in this
		// call.
		updateMessageStatusAndTime(values.get(position), holder);

		// Click listeners are set again on every bind, so a recycled row acts on its current
		// position.
		if (holder.isMyMessage) {
			View.OnClickListener onUserClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startActivityForResult(new Intent(
							context,
							MyProfileActivity.class),1123);
				}
			};
			holder.ivSenderPhotoRight.setOnClickListener(onUserClickListener);
		} else {
			// Tapping another user's text calls makeInputMessage with the sender's name, except in
			// rooms whose type is "tetatet".
			if (!holder.isImageMessage) {
				holder.tvMessageLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!context.getRoom().type.contentEquals("tetatet")) {
							context.makeInputMessage(values.get(position).userName);
						}
					}
				});
			}

			View.OnClickListener onUserClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					ModMessageFull msg = values.get(position);

					// The profile intent carries the sender's id, name, avatar and the avatar size
					// in pixels; the caller's class name and the id are added as extras, and
					// ChatActivity.NEW_ACTIVITY is the request code.
					Intent i = FriendProfileActivity.getFriendProfileIntent(
							context, msg.user, msg.userName,
							msg.userIMG, -1, -1, -1,
							(int) getContext().getResources().getDimension(
									R.dimen.chat_msg_ava_size));

					context.startActivityForResult(i.putExtra("from_which_activity",ChatActivity.class.getName())
								.putExtra("Id",
										msg.user),ChatActivity.NEW_ACTIVITY);
				}
			};
			holder.ivSenderPhotoLeft.setOnClickListener(onUserClickListener);
		}

		return view;
	}

	/**
	 * Styles the avatar and bubble for one side of the row. When the previous item is from the
	 * same user, the avatar is made INVISIBLE, the special top margin and padding are applied and
	 * a single side-neutral cloud is used, so a run of messages reads as one group. Otherwise the
	 * avatar is loaded, normal spacing is used and the side-specific cloud is set. The first item,
	 * at position 0, always gets its avatar.
	 */
	private void displayLogic(ImageView iv, RelativeLayout cloudBack,
			View mainView, ViewHolder holder, boolean isRight, int position,
			String imgUrl) {

		boolean isNeedToLoad = true;

		ModMessageFull currentMess = values.get(position);

		// consecutive messages from the same user share one avatar
		if (position < values.size() && position > 0) {
			ModMessageFull tmpMess = values.get(position - 1);

			if (tmpMess.user.contentEquals(currentMess.user))
				isNeedToLoad = false;
		}

		if (iv != null) {
			// The avatar's touch area is passed to TouchUtils before the branch, so both the shown
			// and the grouped case get it.
			TouchUtils.enlargeTouchDelegateZone(iv, 1, 1,
					TouchUtils.Gravity.BOTTOM);
		}

		if (isNeedToLoad) {

			imageLoader.DisplayImage(imgUrl, iv, true, null);
			iv.setVisibility(View.VISIBLE);

			// cloud styling
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) cloudBack.getLayoutParams();
			rl.topMargin = (int) res
					.getDimension(R.dimen.messages_list_top_margin_normal);
			cloudBack.setLayoutParams(rl);

			mainView.setPadding(0, (int) res
					.getDimension(R.dimen.messages_list_top_padding_normal), 0,
					0);

			if (isRight)
				cloudBack.setBackgroundResource(R.drawable.bg_msg_cloud_right_normal);
			else {
				cloudBack.setBackgroundResource(R.drawable.bg_msg_cloud_left_normal);
					// On the left, the sticker sender name appears only on the first sticker of a
					// run; grouped stickers hide it below.
					if (holder.isSticker) {
						holder.senderNameSticker.setVisibility(View.VISIBLE);
					} else {
						holder.senderNameSticker.setVisibility(View.GONE);
					}
			}
		} else {
			// cloud styling
			if (isRight) {
				RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) cloudBack.getLayoutParams();
				rl.topMargin = (int) res
						.getDimension(R.dimen.messages_list_top_margin_special);
				cloudBack.setLayoutParams(rl);

				mainView.setPadding(
						0,
						(int) res
								.getDimension(R.dimen.messages_list_top_padding_special),
						0, 0);
			} else {
				RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) cloudBack.getLayoutParams();
				rl.topMargin = (int) res
						.getDimension(R.dimen.messages_list_top_margin_special);
				cloudBack.setLayoutParams(rl);

				mainView.setPadding(
						0,
						(int) res
								.getDimension(R.dimen.messages_list_top_padding_special),
						0, 0);
				holder.senderNameSticker.setVisibility(View.GONE);
			}
			iv.setVisibility(View.INVISIBLE);

			// Grouped messages from either side share this one cloud drawable.
			cloudBack.setBackgroundResource(R.drawable.bg_msg_cloud_normal);
		}
	}

	/**
	 * Maps message.status to a label and an icon: -1 sending, 0 sent, 1 delivered. Any other value
	 * keeps statusStrId at 0, so no status text is set and the sending icon shows. Both side icons
	 * get the same image because only one side is visible in a row.
	 */
	public void updateMessageStatusAndTime(ModMessageFull message, ViewHolder holder) {
		int statusStrId = 0, statusImgId = R.drawable.ic_chat_msg_status_sending;

		switch (message.status) {

		case -1:
			statusStrId = R.string.WORD_STATUS_SENDING;
			statusImgId = R.drawable.ic_chat_msg_status_sending;
			break;

		case 0:
			statusStrId = R.string.WORD_STATUS_SEND;
			statusImgId = R.drawable.ic_chat_msg_status_sent;
			break;
		case 1:
			statusStrId = R.string.WORD_STATUS_WROTE;
			statusImgId = R.drawable.ic_chat_msg_status_delivered;
			break;

		}

		holder.ivStatusImageLeft.setImageResource(statusImgId);
		holder.ivStatusImageRight.setImageResource(statusImgId);

		TextView tv = null;
		TextView tvStatus = null;
		TextView tvStickerSentTime = null;
		// Only non-image messages get a sticker date view; for image messages tvStickerSentTime
		// stays null and the last step is skipped.
		if (!holder.isImageMessage) {
			if (holder.isMyMessage) {
				tv = holder.tvTimeImageRight;
				tvStatus = holder.tvStatusImageRight;
				tvStickerSentTime = holder.tvStickerSentDateRight;
			} else {
				tv = holder.tvTimeImageLeft;
				tvStatus = holder.tvStatusImageLeft;
				tvStickerSentTime = holder.tvStickerSentDateLeft;
			}
		} else {
			if (holder.isMyMessage) {
				tv = holder.tvTimeImageRight;
				tvStatus = holder.tvStatusImageRight;
			} else {
				tv = holder.tvTimeImageLeft;
				tvStatus = holder.tvStatusImageLeft;
			}
		}
		
		// For stickers, the status label and the time are joined into one string; status 0, for
		// example, gives the sent label, a space, then the time.
		String sentTimeValue = "";

		tv.setText(" "
				+ Utils.generateLastMessageTimeString(context, message.unixtime));

		// A zero id means no matching status, and the status text view is left unchanged.
		if (statusStrId > 0) {
			sentTimeValue += res.getString(statusStrId);
			tvStatus.setText(res.getString(statusStrId));
		}

		sentTimeValue += " "
				+ Utils.generateLastMessageTimeString(context, message.unixtime);
		
		// sticker sent time
		if (tvStickerSentTime != null) {
			tvStickerSentTime.setText(sentTimeValue);
		}
	}

	/**
	 * Holds every view looked up in the message layout, plus the flags and the message from the
	 * last bind; fonts are applied once here, so rebinding does not set them again.
	 */
	public static class ViewHolder {

		public boolean isImageMessage, isMyMessage, isSticker;
		public final RelativeLayout rlCloudMessageBackgroundLayoutImageLeft,rlCloudMessageBackgroundLayoutImageRight;

		public final ImageView ivSenderPhotoLeft, ivSenderPhotoRight,
				ivStatusImageLeft, ivStatusImageRight, ivImageLeft,
				ivImageRight, inPlaceIV, stickerIVleft, stickerIVright;
		public final ProgressBar progressBarLeft, progressBarRight;
		public final TextView tvStatusImageLeft, tvSenderNameImageLeft,
				tvStatusImageRight, tvTimeImageRight, tvTimeImageLeft,
				tvMessageLeft, tvMessageRight, senderNameSticker,
				tvStickerSentDateLeft, tvStickerSentDateRight;
		
		public ModMessageFull message;

		ViewHolder(View view) {
			inPlaceIV = (ImageView) view
					.findViewById(R.id.iv_not_in_place_left);
			ivSenderPhotoLeft = (ImageView) view
					.findViewById(R.id.ivChatAvatar_left);
			ivSenderPhotoRight = (ImageView) view
					.findViewById(R.id.ivChatAvatar_right);

			ivStatusImageLeft = (ImageView) view
					.findViewById(R.id.ivStatusIcon_image_left);
			ivStatusImageRight = (ImageView) view
					.findViewById(R.id.ivStatusIcon_image_right);

			tvStatusImageLeft = (TextView) view
					.findViewById(R.id.tvStatusMessage_image_left);
			tvStatusImageRight = (TextView) view
					.findViewById(R.id.tvStatusMessage_image_right);

			tvTimeImageLeft = (TextView) view
					.findViewById(R.id.tvDateTimeMessage_image_left);
			tvTimeImageRight = (TextView) view
					.findViewById(R.id.tvDateTimeMessage_image_right);

			tvSenderNameImageLeft = (TextView) view
					.findViewById(R.id.tvSenderName_image_left);

			progressBarLeft = (ProgressBar) view
					.findViewById(R.id.progressBar_left);
			progressBarRight = (ProgressBar) view
					.findViewById(R.id.progressBar_right);

			tvMessageLeft = (TextView) view.findViewById(R.id.tvMessage_left);
			tvMessageRight = (TextView) view
					.findViewById(R.id.tvMessage_right);

			ivImageLeft = (ImageView) view
					.findViewById(R.id.ivMessage_image_left);
			ivImageRight = (ImageView) view
					.findViewById(R.id.ivMessage_image_right);
			
			stickerIVleft = (ImageView) view.findViewById(R.id.ivSticker_image_left);
			stickerIVright = (ImageView) view.findViewById(R.id.ivSticker_image_right);
			
			senderNameSticker = (TextView) view.findViewById(R.id.tvSenderNameStickerLeft);
			
			tvStickerSentDateLeft = (TextView) view.findViewById(R.id.tvDateSentStickerLeft);
			tvStickerSentDateRight = (TextView) view.findViewById(R.id.tvDateSentStickerRight);

			rlCloudMessageBackgroundLayoutImageLeft = (RelativeLayout) view
					.findViewById(R.id.rl_layout_cloud_message_image_left);
			rlCloudMessageBackgroundLayoutImageRight = (RelativeLayout) view
					.findViewById(R.id.rl_layout_cloud_message_image_right);

			// Sender-name views get gothicb.ttf, and every other text view gets gothic.ttf.
			FontAdapter.setupTextView(senderNameSticker, "fonts/gothicb.ttf");
			
			FontAdapter.setupTextView(tvStickerSentDateLeft, "fonts/gothic.ttf");
			FontAdapter.setupTextView(tvStickerSentDateRight, "fonts/gothic.ttf");
			
			FontAdapter.setupTextView(tvMessageLeft, "fonts/gothic.ttf");
			FontAdapter.setupTextView(tvMessageRight, "fonts/gothic.ttf");

			FontAdapter.setupTextView(tvSenderNameImageLeft, "fonts/gothicb.ttf");

			FontAdapter.setupTextView(tvTimeImageLeft, "fonts/gothic.ttf");
			FontAdapter.setupTextView(tvTimeImageRight, "fonts/gothic.ttf");

			FontAdapter.setupTextView(tvStatusImageLeft, "fonts/gothic.ttf");
			FontAdapter.setupTextView(tvStatusImageRight, "fonts/gothic.ttf");
			
		}
	}

	/**
	 * Maps screen density to a bucket name by exact match: 1.0 to mdpi, 1.5 to hdpi, 2.0 to xhdpi
	 * and 3.0 to xxhdpi; any other value, such as 1.33 or 2.625, falls back to hdpi.
	 */
	private String getDensityCode() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float density = dm.density;

		String prefix = "hdpi";
		if (density == 1.0f) {
			prefix = "mdpi";
		} else if (density == 1.5f) {
			prefix = "hdpi";
		} else if (density == 2.0f) {
			prefix = "xhdpi";
		} else if (density == 3.0f) {
			prefix = "xxhdpi";
		}

		return prefix;
	}

	/**
	 * Removes ".png" and any "i" followed by one or more zeros from the source, then parses the
	 * rest as a 1-based index, so "i005.png" becomes 5 and picks smilesDrawables[4]. A source with
	 * no zero after the "i", such as "i12.png", fails to parse. Both that case and an index
	 * outside the array are caught, and the method returns null.
	 */
	private Html.ImageGetter imgGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {

			// Resolves smile images in chat messages
			String sValue = source.replaceAll(".png", "").replaceAll(
					"[i][0]+", "");
			Drawable d = null;
			try {
				Integer value = Integer.parseInt(sValue);

				d = SmilesLoader.getInstance(context).smilesDrawables[value - 1];

			} catch (Exception ex) {
				System.out.println("IMAGE_GETTER_PARTAK");
				ex.printStackTrace();
			}

			return d;
		}
	};
	
	/**
	 * Decodes the download directory, then setName, then stickerName, as ARGB_8888. Any exception
	 * is swallowed and a missing file also yields null, which callers take as the cue to load
	 * sticker_url.
	 */
	private Bitmap getStickerBitmap(String setName, String stickerName) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

			bitmap = BitmapFactory.decodeFile(
					(SettingsAdapter.ReadDownloadDir(context) + "/" + setName
							+ "/" + stickerName), opt);

		} catch (Exception e) {
		}
		return bitmap;
	}

}
