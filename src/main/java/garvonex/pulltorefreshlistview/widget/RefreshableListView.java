/*
 * A ListView that adds a header and a footer view and turns drags at the list's top or bottom edge
 * into pull-to-refresh gestures. dispatchTouchEvent follows one active pointer and moves mState
 * from STATE_NORMAL through the READY states into the PULL states. In the PULL states it stretches
 * the header or footer content by part of each finger movement. On release it calls update() or
 * pullUpUpdateClassic(). A wrapping scroll listener starts bottom loading by itself when the end
 * of the list scrolls into view. Each refresh calls onUpdateStart, then runs updateBackground
 * inside the Runnable given to startUpdate, then posts the close and updateUI back to the view,
 * leaving mState at STATE_UPDATING.
 */
package garvonex.pulltorefreshlistview.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import garvonex.pulltorefreshlistview.R;
import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshLV.PullMode;

public class RefreshableListView extends ListView {

	// refresh states
	private static final int STATE_NORMAL = 0;
	/**
	 * READY and UP_STATE_READY mean the list rested flush at its top or bottom edge when checked.
	 * PULL and UP_STATE_PULL mean the drag has gone in the refresh direction and now resizes the
	 * header or the footer.
	 */
	private static final int STATE_READY = 1;
	private static final int STATE_PULL = 2;
	private static final int STATE_UPDATING = 3;
	private static final int UP_STATE_READY = 4;
	private static final int UP_STATE_PULL = 5;
	/**
	 * Lower bound in milliseconds for a refresh, counted from the start of updateBackground to the
	 * close. For example, a 120 ms background task is followed by a 380 ms sleep.
	 */
	private static final int MIN_UPDATE_TIME = 500;
	private static final int INVALID_POINTER_ID = -1;
	public int mState;
	private float mLastY;
	private int mTouchSlop;
	private OnUpdateTask mOnUpdateTask;
	/**
	 * The pointer whose Y drives every delta. INVALID_POINTER_ID after up or cancel makes
	 * ACTION_MOVE skip all pull tracking.
	 */
	private int mActivePointerId;
	private OnPullUpUpdateTask mOnPullUpUpdateTask;
	/**
	 * initAttrs fills these texts from layout attributes and falls back to bundled string
	 * resources. noDataToLoad has no fallback.
	 */
	protected String refreshPullDown = "";
	protected String refreshRelease = "";
	public String loading = "";
	protected String refreshPullUp = "";

	/**
	 * -1 is the "not set" marker. setContentView and setBottomContentView tint only when
	 * contentColor differs from it.
	 */
	protected int backColor = -1;
	protected int contentColor = -1;
	protected PullMode pullMode = PullMode.TOP_ONLY;
	public String noDataToLoad;
	protected ListBottomViewNew mListBottomView;
	public ListHeaderViewNew mListHeaderView;
	public AbsListView.OnScrollListener onScrollChangedListener;

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		// A null listener is swapped for a no-op, so the wrapper below can always forward without
		// null checks. The constructors pass null just to install the wrapper.
		final OnScrollListener listenerFinal = listener == null ? new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i2, int i3) {
			}
			
		} : listener;

		onScrollChangedListener = new OnScrollListener() {
			// Holds the last reported scroll state, so onScroll starts loading only during a touch
			// scroll or a fling and not on layout-driven scroll callbacks.
			int scrollState = 0;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				this.scrollState = scrollState;
				listenerFinal.onScrollStateChanged(view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Index just past the last visible row. The header and footer count in
				// totalItemCount, so for example first 10 + visible 5 == 15 total means the footer
				// is on screen.
				int total = firstVisibleItem + visibleItemCount;
				if((pullMode == PullMode.TOP_AND_BOTTOM || pullMode == PullMode.BOTTOM_ONLY) && pullUpLoadingOn) {
					// A list whose rows all fit on screen never auto-loads, because
					// isBothBordersOnScreen is true for it.
					if(total == totalItemCount && isBothBordersOnScreen() == false) {
						// canUpPullRequested is a latch. It is cleared after one trigger so later
						// onScroll calls at the end do nothing, and it is re-armed below once the
						// end leaves the screen.
						if (canUpPullRequested && ((scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING))) {
							canUpPullRequested = false;
							mListBottomView.setLoadingOn();
							pullUpUpdate();
							System.out.println("SCROLL_LISTENER total " + total + " totalItemCount " + totalItemCount);
						}
					} else if(!canUpPullRequested) {
						// Re-arming also switches the footer back to its no-data look until the
						// next trigger.
						canUpPullRequested = true;
						mListBottomView.setLoadingNoData();
					}
				}
				// The caller's listener always gets the callback, after the auto-load check.
				listenerFinal.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		};

		// The wrapper is what super sees, so every scroll event passes through the auto-load logic
		// first.
		super.setOnScrollListener(onScrollChangedListener);
	}

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor no attributes are read and no header or footer is built, so those
		// fields stay null.
		if(!isInEditMode()) {
		    setOnScrollListener(null);
		    initAttrs(context,attrs);
		    initialize();
		}
	}

	public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		if(!isInEditMode()) {
		    setOnScrollListener(null);
		    initAttrs(context,attrs);
		    initialize();
		}
	}
	
	public TextView getTextViewPullUp(){
		return  mListBottomView.staticLoadingTV;
	}

	/**
	 * Stores the value and pushes it into the header. invalidateViews then makes the rows lay out
	 * again with the new padding.
	 */
	public void setFakePaddingDown(int fakePadding) {
		this.fakePadding = fakePadding;
		mListHeaderView.forceSetupPadding(fakePadding);
		mListHeaderView.requestLayout();
		mListHeaderView.contentView.requestLayout();
		invalidate();
		invalidateViews();
	}

	public void setFakePaddingUp(int fakePaddingUp) {
		this.fakePaddingUp = fakePaddingUp;
		mListBottomView.forceSetupPadding(fakePaddingUp);
		mListBottomView.requestLayout();
		mListBottomView.contentView.requestLayout();
		invalidate();
		invalidateViews();
	}
	
	int fakePadding = 0;
	int fakePaddingUp = 0;
	
	private boolean mPullUpRefreshEnabled = true;
	private boolean mPullDownRefreshEnabled = true;
	private boolean canUpPullRequested = true;
	private boolean pullUpLoadingOn = true;

	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RefreshableListView);
		// A missing attribute reads as 1, which gives TOP_ONLY. Any value outside 1 to 4 leaves
		// pullMode at its TOP_ONLY default.
		int pullModeValue = typedArray.getInt(R.styleable.RefreshableListView_pull_mode, 1);
		switch (pullModeValue) {
			case 1:
				pullMode = PullMode.TOP_ONLY;
				break;
			case 2:
				pullMode = PullMode.BOTTOM_ONLY;
				break;
			case 3:
				pullMode = PullMode.TOP_AND_BOTTOM;
				break;
			case 4:
				pullMode = PullMode.BOUNCE_ONLY;
				break;
			default:
				break;
		}

		// bounce_up feeds the check in isFirstViewTop and bounce_down feeds the check in
		// isLastViewBottom.
		mPullDownRefreshEnabled = typedArray.getBoolean(R.styleable.RefreshableListView_bounce_up, true);
		mPullUpRefreshEnabled = typedArray.getBoolean(R.styleable.RefreshableListView_bounce_down, true);
		
		backColor = typedArray.getColor(R.styleable.RefreshableListView_refresh_back, -1);
		contentColor = typedArray.getColor(R.styleable.RefreshableListView_refresh_content_color, -1);
		
		refreshPullDown = typedArray.getString(R.styleable.RefreshableListView_refresh_pull_down);
		refreshPullUp = typedArray.getString(R.styleable.RefreshableListView_refresh_pull_up);
		fakePadding = typedArray.getDimensionPixelSize(R.styleable.RefreshableListView_fake_bottom_padding_size, 0);
		fakePaddingUp = typedArray.getDimensionPixelSize(R.styleable.RefreshableListView_fake_bottom_padding_size_up, 0);
		loading = typedArray.getString(R.styleable.RefreshableListView_loading);
		noDataToLoad = typedArray.getString(R.styleable.RefreshableListView_no_data_to_load);
		refreshRelease = typedArray.getString(R.styleable.RefreshableListView_refresh_release);
		
		// getString returns null for an attribute that is not set, so the bundled resource string
		// is used instead.
		if (refreshPullDown == null) {
			refreshPullDown = context.getString(R.string.refresh_pull_down);
		}
		
		if (refreshPullUp == null) {
			refreshPullUp = context.getString(R.string.refresh_pull_up);
		}
		
		if (refreshRelease == null) {
			refreshRelease = context.getString(R.string.refresh_release);
		}
		
		if (loading == null) {
			loading = context.getString(R.string.loading);
		}
		// Recycled only after the last read. The TypedArray must not be touched after this.
		typedArray.recycle();
	}

	/**
	 * 设置下拉刷新视图RId
	 */
	public void setContentView(int layoutId){
		// Inflated against the header container so it gets proper layout params. attachToRoot is
		// false, so it is added by hand on the next step.
		View view = LayoutInflater.from(getContext()).inflate(layoutId,
				mListHeaderView.contentView, false);
		
		mListHeaderView.contentView.addView(view);
		TextView tv = (TextView) view.findViewById(R.id.refresh_text);
		ImageView img = (ImageView) view.findViewById(R.id.refresh_icon);
		
		// Tinting needs a configured color and a layout that holds both refresh_text and
		// refresh_icon.
		if (contentColor != -1) {
			if (img != null & tv != null) {
				// SRC_ATOP keeps the icon's own alpha shape and paints it in contentColor.
				PorterDuff.Mode mMode = PorterDuff.Mode.SRC_ATOP;
				Drawable d = img.getDrawable();
				d.setColorFilter(contentColor, mMode);
				tv.setTextColor(contentColor);
			}
		}
	}
	
	public TextView getRefreshTVHeader(){
	    return (TextView)mListHeaderView.findViewById(R.id.refresh_text);
	}
	
	public TextView getRefreshTVFooter(){
	    return (TextView)mListBottomView.contentView.findViewById(R.id.refresh_text);
	}
	
	/**
	 * 设置上拉刷新视图RId
	 * */
	public void setBottomContentView(int layoutId){
		// Inflating a footer layout also turns the pull-up edge check in isLastViewBottom back on,
		// even if the attribute disabled it.
		mPullUpRefreshEnabled = true;
		View view = LayoutInflater.from(getContext()).inflate(layoutId,
				mListBottomView.contentView, false);
		
		mListBottomView.contentView.addView(view);
		TextView tv = (TextView) view.findViewById(R.id.refresh_text);
		ImageView img = (ImageView) view.findViewById(R.id.refresh_icon);
		
		if (contentColor != -1) {
			if (img != null & tv != null) {
				PorterDuff.Mode mMode = PorterDuff.Mode.SRC_ATOP;
				Drawable d = img.getDrawable();
				d.setColorFilter(contentColor, mMode);
				tv.setTextColor(contentColor);
			}
		}
	}
	
	/**
	 * 设置上拉刷新view
	 * */
	public void setBottomContentView(View v){
		mListBottomView.contentView.addView(v);
	}
	
	/**
	 * 设置下拉刷新view
	 * */
	public void setContentView(View v){
		mListHeaderView.contentView.addView(v);
	}

	/**
	 * 获取默认头视图ListView
	 */
	public ListHeaderView getListHeaderView(){
	    return mListHeaderView.contentView;
	}

	public void setOnPullDownUpdateTask(OnUpdateTask task) {
		mOnUpdateTask = task;
	}

	public void setOnPullUpUpdateTask(OnPullUpUpdateTask task){
		mOnPullUpUpdateTask = task;
	}
	/**
	 * Does nothing while a refresh is running. Otherwise it jumps to the top and opens the header
	 * to its update height. update() still asks isUpdateNeeded, so the refresh starts only if the
	 * header agrees.
	 */
	public void startUpdateImmediate() {
	    if(mState!=STATE_UPDATING) {
	        setSelectionFromTop(0, 0);
	        mListHeaderView.contentView.moveToUpdateHeight();
	        update();
	    }
	}

	public void setOnHeaderViewChangedListener(OnHeaderViewChangedListener listener) {
	    mListHeaderView.contentView.mOnHeaderViewChangedListener = listener;
	}
	/**
	 * The footer's content view stores the listener in a field with the header-style name.
	 */
	public void setOnBottomViewChangedListener(OnBottomViewChangedListener listener) {
	    mListBottomView.contentView.mOnHeaderViewChangedListener = listener;
	}

	private void initialize() {
		Context context = getContext();

		mListHeaderView = new ListHeaderViewNew(context,this);
		// Both views are added as not selectable. They count in getAdapter().getCount(), which
		// adds 2 to the data rows.
		addHeaderView(mListHeaderView, null, false);

		mListBottomView = new ListBottomViewNew(getContext(),this);
		addFooterView(mListBottomView, null, false);

		mState = STATE_NORMAL;
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop() * 2;
	}

	/**
	 * off
	 */
	public void setPullUpOff() {
	    // Clearing pullUpLoadingOn stops the scroll listener from auto-loading. It only applies in
	    // modes that have bottom loading.
	    if(pullMode == PullMode.TOP_AND_BOTTOM || pullMode == PullMode.BOTTOM_ONLY) {
	        pullUpLoadingOn = false;
	        mListBottomView.setLoadingNoData(); 
	    }
	}

	/**
	 * on
	 */
	public void setPullUpOn() {
	    if(pullMode == PullMode.TOP_AND_BOTTOM || pullMode == PullMode.BOTTOM_ONLY) {
	        pullUpLoadingOn = true;
	        mListBottomView.setLoadingOn();
	    }
	}
	
	/**
	 * Scroll-triggered loading. Unlike pullUpUpdateClassic it does not ask the footer whether an
	 * update is needed, because the canUpPullRequested latch already limits it to one start.
	 */
	private void pullUpUpdate() {
		if (mOnPullUpUpdateTask != null) {
			mOnPullUpUpdateTask.onUpdateStart();
		}
		final int preAdapterCount = getAdapter().getCount();

		mListBottomView.contentView.startUpdate(new Runnable() {

			@Override
			public void run() {
				long b = System.currentTimeMillis();
				if (mOnPullUpUpdateTask != null) {
					mOnPullUpUpdateTask.updateBackground();
				}
				// For example, if updateBackground takes 200 ms, delta is 300 and the Runnable
				// sleeps 300 ms. A task over 500 ms gives a negative delta and no sleep.
				long delta = MIN_UPDATE_TIME - (System.currentTimeMillis() - b);

				if ((pullMode == PullMode.TOP_AND_BOTTOM || pullMode == PullMode.BOTTOM_ONLY) && delta > 0) {
					try {
						Thread.sleep(delta);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// post moves the close and updateUI onto the view's UI thread queue.
				post(new Runnable() {

					@Override
					public void run() {
						// close returns a delay that postDelayed uses in milliseconds, so updateUI
						// runs only after the footer has finished closing.
						int deltay = mListBottomView.contentView.close(0);
						postDelayed(new Runnable() {

							@Override
							public void run() {
								getAdapter().getCount();
								if (mOnPullUpUpdateTask != null) {
									mOnPullUpUpdateTask.updateUI();
								}
							}
						}, deltay);
					}
				});
			}
		});

		// While updating, dispatchTouchEvent stops tracking pulls.
		mState = STATE_UPDATING;
	    
	}
	/**
	 * Gesture path, reached from ACTION_UP in UP_STATE_PULL. If the footer was not stretched far
	 * enough to need an update, it just closes without calling any task callback.
	 */
	private void pullUpUpdateClassic() {
		boolean isUpdateNeeded = mListBottomView.contentView.isUpdateNeeded();
		if (isUpdateNeeded) {
			if (mOnPullUpUpdateTask != null) {
				mOnPullUpUpdateTask.onUpdateStart();
			}
			final int preAdapterCount = getAdapter().getCount();
			
			mListBottomView.contentView.startUpdate(new Runnable() {

				@Override
				public void run() {
					long b = System.currentTimeMillis();
					if (mOnPullUpUpdateTask != null) {
						mOnPullUpUpdateTask.updateBackground();
					}
					long delta = MIN_UPDATE_TIME - (System.currentTimeMillis() - b);

					// This pause applies only in modes with scroll loading. This path is reached
					// only from the drag gesture, which other modes produce.
					if ((pullMode == PullMode.TOP_AND_BOTTOM || pullMode == PullMode.BOTTOM_ONLY) && delta > 0) {
						try {
							Thread.sleep(delta);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					post(new Runnable() {

						@Override
						public void run() {
                            int deltay = mListBottomView.contentView.close(0);
							postDelayed(new Runnable() {
								
								@Override
								public void run() {
									getAdapter().getCount();
									if (mOnPullUpUpdateTask != null) {
										mOnPullUpUpdateTask.updateUI();
									}
								}
							}, deltay);
						}
					});
				}
			});
			mState = STATE_UPDATING;
		} else {
			mListBottomView.contentView.close(0);
		}
	}
	/**
	 * Pull-down refresh. It mirrors the pull-up flow, but updateUI runs right after the close
	 * instead of waiting for a returned delay.
	 */
	private void update() {
		boolean updateNeeded = mListHeaderView.contentView.isUpdateNeeded();
		if (updateNeeded) {
			if (mOnUpdateTask != null) {
				mOnUpdateTask.onUpdateStart();
			}
			mListHeaderView.contentView.startUpdate(new Runnable() {

				@Override
				public void run() {
					long b = System.currentTimeMillis();
					if (mOnUpdateTask != null) {
						mOnUpdateTask.updateBackground();
					}
					long delta = MIN_UPDATE_TIME - (System.currentTimeMillis() - b);

					// The minimum-time pause only happens in modes with top refresh, so in
					// BOTTOM_ONLY or BOUNCE_ONLY a forced refresh closes as soon as the task
					// returns.
					if ((pullMode == PullMode.TOP_AND_BOTTOM || pullMode == PullMode.TOP_ONLY) && delta > 0) {
						try {
							Thread.sleep(delta);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					post(new Runnable() {

						@Override
						public void run() {
							mListHeaderView.contentView.close(0);
							if (mOnUpdateTask != null) {
								mOnUpdateTask.updateUI();
							}
						}
					});
				}
			});
			// Set right after startUpdate returns. From then on dispatchTouchEvent hands every
			// event straight to ListView.
			mState = STATE_UPDATING;
		} else {
			mListHeaderView.contentView.close(0);
		}
	}

	/**
	 * 关闭头部和底部刷新视图
	 */
	public void closeAll() {
		// Null checks let this run even when initialize was skipped in edit mode, for example on
		// detach.
		if (mListHeaderView != null) {
			mListHeaderView.contentView.close(0);
		}
		if (mListBottomView != null && mListBottomView.contentView != null) {
			mListBottomView.contentView.close(0);
		}
	}
	
	View touchCheck;
	public void setTouchCheckView(View view){
		touchCheck = view;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ListView#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		// Collapses the header and footer before detaching, so a reattached list does not show
		// them stretched.
		closeAll();
		super.onDetachedFromWindow();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
        // update状态直接交给系统处理
        if (mState == STATE_UPDATING) {
            return super.dispatchTouchEvent(event);
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Lets parents intercept again at the start of each new gesture.
                requestDisallowInterceptTouchEvent(false);
                // The first pointer becomes the active one, and its Y is the baseline for the
                // first delta.
                mActivePointerId = MotionEventCompat.getPointerId(event, 0);
                mLastY = event.getY();
                // 检查是否处于顶部或底部，更新状态
                isFirstViewTop();
                // Both checks may set the state and the later one wins. A list whose footer sits
                // flush at the bottom starts in UP_STATE_READY even if it is also at the top.
                isLastViewBottom();
                break;


            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mActivePointerId = INVALID_POINTER_ID;
                // A release in STATE_PULL or UP_STATE_PULL starts the refresh. Either call may
                // only close the view if it was not pulled far enough.
                if (mState == STATE_PULL)
                    update();
                else if (mState == UP_STATE_PULL) {
                    pullUpUpdateClassic();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // 刷新纵坐标
                if (mActivePointerId != INVALID_POINTER_ID) {
                    // Edges are checked again during the move, so a scroll that reaches the top or
                    // bottom can turn into a pull within the same gesture.
                    if (mState == STATE_NORMAL) {
                        isFirstViewTop();
                        isLastViewBottom();
                    }

                    if (mState == STATE_READY) {
                        int activePointerId = mActivePointerId;
                        final int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
                        final float y = MotionEventCompat.getY(event, pointerIndex);
                        // Positive deltaY means the finger moved down. The first move after READY
                        // decides the direction: down starts a pull, up or no movement returns
                        // control to normal scrolling.
                        int deltaY = (int) (y - mLastY);
                        mLastY = y;
                        // 下拉高度不够啊 当做没事发生
                        if (deltaY <= 0) {
                            mState = STATE_NORMAL;
                        }else{

                            mState = STATE_PULL; // 切换状态
							super.dispatchTouchEvent(event);

                        }
                    }else if(mState == UP_STATE_READY){
                        int activePointerId = mActivePointerId;
                        final int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
                        final float y = MotionEventCompat.getY(event, pointerIndex);
                        int deltaY = (int) (y - mLastY);
                        mLastY = y;
                        // 上拉高度不够啊 当做没事发生
                        if (deltaY >= 0) {
                            mState = STATE_NORMAL;
                        } else {
                            // In modes with scroll-triggered loading, an upward drag at the bottom
                            // is dropped back to STATE_NORMAL, so the footer is never stretched by
                            // hand there.
                            if (pullMode == PullMode.TOP_AND_BOTTOM || pullMode == PullMode.BOTTOM_ONLY) {
                                mState = STATE_NORMAL;
                            } else {
                                mState = UP_STATE_PULL; // 切换状态
                                super.dispatchTouchEvent(event);
                            }
                        }
                    }
                    

                    if (mState == STATE_PULL ) {

                        int activePointerId = mActivePointerId;
                        final int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
                        final float y = MotionEventCompat.getY(event, pointerIndex);
                        int deltaY = (int) (y - mLastY);
                        mLastY = y;

                        int headerHeight = mListHeaderView.contentView.getHeight();
                        // The header grows by 5/9 of the finger travel with Java integer division.
                        // For example, 18 px gives 10 px, while 1 px or -1 px gives 0.
                        setHeaderHeight(headerHeight + deltaY * 5 / 9);
						
						return super.dispatchTouchEvent(event);
                    } else if (mState == UP_STATE_PULL ) {

                        int activePointerId = mActivePointerId;
                        final int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
                        final float y = MotionEventCompat.getY(event, pointerIndex);
                        int deltaY = (int) (y - mLastY);
                        mLastY = y;

                        int bottomHeight = mListBottomView.contentView.getHeight();
                        // The sign is reversed for the footer. An upward move of -18 px makes it
                        // 10 px taller.
                        setBottomHeight(bottomHeight - deltaY * 5 / 9);
						return super.dispatchTouchEvent(event);
						
                    }
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                // A new finger takes over as the active pointer. Resetting mLastY to its Y stops
                // the next delta from jumping by the gap between the fingers.
                final int index = MotionEventCompat.getActionIndex(event);
                final float y = MotionEventCompat.getY(event, index);
                mLastY = y;
                mActivePointerId = MotionEventCompat.getPointerId(event, index);
                break;
            }

            case MotionEventCompat.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                break;
        }
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Runs only when the lifted pointer was the active one. Control passes to index 1 if index 0
	 * lifted, otherwise to index 0, and the baseline Y is reset to that pointer.
	 */
	private void onSecondaryPointerUp(MotionEvent event) {
		final int pointerIndex = MotionEventCompat.getActionIndex(event);
		final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);

		if (pointerId == mActivePointerId) {
			int newPointerIndex;
			if (pointerIndex == 0) {
				newPointerIndex = 1;
			} else
				newPointerIndex = 0;

			mLastY = MotionEventCompat.getY(event, newPointerIndex);
			mActivePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
		}
	}

	/**
	 * Touch handling here never leaves STATE_UPDATING. This setter, or an edge check that
	 * succeeds, is what moves mState on.
	 */
	void setState(int state) {
		mState = state;
	}
	
	private void setHeaderHeight(int height) {
		mListHeaderView.contentView.setHeaderHeight(height);
	}
	private void setBottomHeight(int height) {
	    mListBottomView.contentView.setBottomHeight(height);
	}

	/**
	 * Call order for each refresh: onUpdateStart before startUpdate, updateBackground inside the
	 * Runnable given to startUpdate, then updateUI from a post to the view.
	 */
	public static interface OnUpdateTask {

		void updateBackground();

		void updateUI();

		void onUpdateStart();

	}
	
	/**
	 * The same three-step contract as OnUpdateTask, used for the footer.
	 */
	public static interface OnPullUpUpdateTask extends OnUpdateTask {
	}

	public interface OnScrollChangedListener {
	    void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	    void onScrollStateChanged(AbsListView view, int scrollState);
	}

	/**
	 * The last adapter position is the footer. This is true only when the footer is visible and
	 * its bottom equals the list's own height, getBottom() - getTop(). It returns false with no
	 * children or when pull-up is disabled.
	 */
	public boolean isLastViewBottom() {

		boolean needs = false;
		int count = getChildCount();
		if (count == 0) {
			return needs;
		}
		boolean hasPulled = false;

		if(!mPullUpRefreshEnabled) {
			return needs;
		}
		
		int lastVisiblePosition = getLastVisiblePosition();
		if (lastVisiblePosition == getAdapter().getCount() - 1 && getChildAt(getChildCount() - 1).getBottom() == getBottom() - getTop())
			hasPulled = true;

		if (hasPulled)
			needs = true;

		// Only a success changes mState. A failed check leaves the earlier state in place.
		if (needs)
			mState = UP_STATE_READY;
		return needs;
	}
	
	public boolean isFirstViewTop() {

		boolean needs = false;
		int count = getChildCount();
		boolean hasPulled = false;
		// Returns true without setting any state when there are no children, when pull-down is
		// disabled, or when the count minus 2 is 0. That last case means only the header and
		// footer exist, with no data rows.
		if(count == 0 || !mPullDownRefreshEnabled || getAdapter().getCount() - 2 == 0) {
			return true;
		}
		
	    // if first item is visible
        final int firstVisiblePosition = getFirstVisiblePosition();
        final View firstChildView = getChildAt(0);
		// Position 0 is the header. It must be visible and start exactly at the list's top edge.
		if (firstChildView.getTop() == 0 && firstVisiblePosition == 0)
			hasPulled = true;

		if (hasPulled)
			needs = true;
		if (needs)
			mState = STATE_READY;
		return needs;
	}

	/**
	 * True when the first child starts at or below the top and the last child ends at or above the
	 * bottom, which means nothing visible is clipped. No children counts as true.
	 */
	public boolean isBothBordersOnScreen() {
		return getChildCount() == 0 || (getChildAt(getChildCount() - 1).getBottom() <= getBottom() - getTop() && getChildAt(0).getTop() >= 0);
	}
	
	public interface OnHeaderViewChangedListener {
	    void onViewUpdating(View view);
	    void onViewUpdateFinish(View view);
	    void onViewChanged(View view, boolean usePaddingForSeconds);
	}
	public interface OnBottomViewChangedListener extends OnHeaderViewChangedListener {
	}
}
