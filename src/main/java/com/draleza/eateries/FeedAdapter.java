/*
 * Binds activity-feed entries to list rows. Each row uses one inflated layout, and the entry's
 * type string (favorite, photo_post, photo_like, review_post, review_upvote or follow) decides
 * which parts of it are shown. getView reuses rows through a ViewHolder kept in the view's tag. It
 * fills the avatar, the time and a sentence whose username part is clickable, then attaches
 * listeners that open profile, place, photo or review screens with the entry's values packed as
 * intent extras. Taps on a place name or thumbnail store a request in the shared client field and
 * start GetPlaceById, which fetches the place in the background, parses it with Gson and opens the
 * place screen. The language fixed in the constructor chooses the locale, the *Vi place fields and
 * the rewrite of the time text.
 */
package com.draleza.eateries;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.OptimizedImageLoader;
import com.draleza.eateries.library.RestClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter over Feed entries. The ArrayAdapter superclass holds the list, so getItem(position) in
 * getView returns the entry for that row.
 */
public class FeedAdapter extends ArrayAdapter<Feed> {
    
    /**
     * Used to inflate rows, read strings and URLs, and start activities. GetPlaceById casts it to
     * Activity before starting the place screen, so place lookups only work when this context is
     * an Activity.
     */
    protected Context mContext;
    protected String response;
    protected int mResource;
    private LayoutInflater mInflater;
    /**
     * Entry of the row bound by the latest getView call. It is replaced on every call, so
     * listeners that run later use captured locals such as currentFeed, uid, place, photo or
     * review instead of this field.
     */
    private Feed feed;
    /**
     * Local store read at tap time for the signed-in user's uid. The place request sends it, and
     * the review-row gate compares it with the review author's uid.
     */
    private DatabaseHandler db;
    /**
     * Language code fixed at construction. Each branch compares it with "vi" to choose the *Vi
     * place fields and the rewritten time text.
     */
    private String language;
    /**
     * Loads avatars and place thumbnails with a drawable fallback. The large posted photos use the
     * Universal Image Loader singleton with their own options.
     */
    private OptimizedImageLoader imageLoader;
    private SharedPreferences languagepref;
    /**
     * Request for GetPlaceById. Each place-name or thumbnail tap replaces it with a new client and
     * parameters just before starting a task, and that task reads the field from its background
     * thread.
     */
    private RestClient client;
    
    /**
     * The chosen language is read from the "language" preferences, falling back to the device's
     * language code. The resulting locale is then forced onto the process default and onto
     * this context's resources. That way every getString below returns text in that language. The
     * same language string also picks the *Vi fields and the time rewrite wherever it equals "vi".
     */
    public FeedAdapter(Context context, ArrayList<Feed> posts, int resource) {
        // The posts list becomes the adapter's backing data, which getItem and the list's row
        // count read from.
        super(context, resource, posts);

        mContext = context;
        mResource = resource;
        mInflater = LayoutInflater.from(context);
        imageLoader = new OptimizedImageLoader(mContext);
        // Opened once per adapter and queried later, inside click listeners, for the user's
        // details.
        db = new DatabaseHandler(mContext);
        languagepref = context.getSharedPreferences("language", Context.MODE_PRIVATE);
        language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());
        
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        // Only the locale is set on the new Configuration before it is applied together with the
        // resources' current display metrics.
        Configuration config = new Configuration();
        config.locale = locale;
        Resources res = context.getResources();        
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Returns one filled row. It either inflates a new view or reuses convertView, binds the
     * avatar and time that all types share, then runs the branch whose type string matches the
     * entry. An entry whose type matches no branch gets only the avatar and time updated, so a
     * reused row keeps the other content and listeners from its previous entry.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read throughout this call. Listeners created below don't read it, because later getView
        // calls overwrite it.
        feed = getItem(position);
        ViewHolder holder;

        // Only a fresh row inflates the layout and looks up its children. A reused row gets its
        // holder back from the tag, which skips every findViewById call.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.feed_item, null);
            holder = new ViewHolder();
            
            holder.item = (LinearLayout) convertView.findViewById(R.id.item);            
            holder.ava = (ImageView) convertView.findViewById(R.id.user_avatar);
            holder.action = (TextView) convertView.findViewById(R.id.action);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.placeName = (TextView) convertView.findViewById(R.id.place_name);
            holder.placePhoto = (TextView) convertView.findViewById(R.id.place);
            holder.placeAddress = (TextView) convertView.findViewById(R.id.place_address);
            holder.placeTags = (TextView) convertView.findViewById(R.id.place_tag);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
            holder.reviewText = (TextView) convertView.findViewById(R.id.rev_content);
            holder.photoCaption = (TextView) convertView.findViewById(R.id.photo_caption);
            holder.photoView = (ImageView) convertView.findViewById(R.id.posted_photo);
            holder.thumb = (ImageView) convertView.findViewById(R.id.place_photo);
            holder.likeText = (TextView) convertView.findViewById(R.id.likeText);
            holder.reviewName = (TextView) convertView.findViewById(R.id.review_name);
            holder.reviewAva = (ImageView) convertView.findViewById(R.id.review_ava);
            holder.reviewRating = (RatingBar) convertView.findViewById(R.id.review_rating);
            holder.reviewReview = (TextView) convertView.findViewById(R.id.poster_review);
            holder.reviewPlace = (TextView) convertView.findViewById(R.id.review_place_name);
            holder.reviewSpace = (LinearLayout) convertView.findViewById(R.id.review_space);
            holder.likedPhotoSpace = (LinearLayout) convertView.findViewById(R.id.photo_space);
            holder.likedPhotoUsername = (TextView) convertView.findViewById(R.id.photo_username);
            holder.likedPhotoAva = (ImageView) convertView.findViewById(R.id.photo_user_ava);
            holder.likedPhotoCaption = (TextView) convertView.findViewById(R.id.photo_poster_caption);
            holder.likedPhoto = (ImageView) convertView.findViewById(R.id.photo_poster_image);
                        
            // Attaching the holder to the row lets the else branch below recover all child views
            // in one getTag call.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Captured as a final local so the profile listeners below still open this row's user
        // after feed has moved on.
        final String uid = feed.getUID();
        // the feed field is overwritten when later rows are drawn
        final Feed currentFeed = feed;
        
        // The avatar URL is the uploads_url string followed by the stored avatar path. ic_ava is
        // shown when no image is available.
        imageLoader.DisplayImage(mContext.getString(R.string.uploads_url) + feed.getAvatar(), holder.ava, R.drawable.ic_ava);
        // A tap on the avatar opens the profile of the user who produced this entry.
        holder.ava.setOnClickListener(new View.OnClickListener() {      
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ProfileActivity.class);
                intent.putExtra("UID", uid);
                mContext.startActivity(intent);
            }
        });
        
        // The time arrives as English relative text, such as "3 hours ago", and is shown unchanged
        // unless the language is "vi".
        String time = feed.getTime();
        // With "vi", the text is rewritten word by word. For "5 minutes ago", "ago" first becomes
        // "trước"; the minute check then finds "minute" and replaces "minutes", giving "5 phút
        // trước". Plurals are replaced before singulars because the opposite order would leave a
        // stray "s" after the new word.
        if (language.equals("vi")){
            time = time.replace("ago", "trước");
            if (time.indexOf("second") > -1) {
                time = time.replace("seconds", "giây");
                time = time.replace("second", "giây");
            }
            if (time.indexOf("minute") > -1) {
                time = time.replace("minutes", "phút");
                time = time.replace("minute", "phút");
            }
            if (time.indexOf("hour") > -1) {
                time = time.replace("hours", "giờ");
                time = time.replace("hour", "giờ");
            }
            if (time.indexOf("day") > -1) {
                time = time.replace("days", "ngày");
                time = time.replace("day", "ngày");
            }
            if (time.indexOf("week") > -1) {
                time = time.replace("weeks", "tuần");
                time = time.replace("week", "tuần");
            }
            if (time.indexOf("month") > -1) {
                time = time.replace("months", "tháng");
                time = time.replace("month", "tháng");
            }
            if (time.indexOf("year") > -1) {
                time = time.replace("years", "năm");
                time = time.replace("year", "năm");
            }
        }
        // Set on every bind, for every type, so a reused row never keeps an older time.
        holder.time.setText(time);

        // favorite place
        if (feed.getType().equals("favorite")) {
            // Favorite rows show the place block (tags, address, thumbnail, and the name placed in
            // placePhoto) and hide the photo, review and like views, which a reused row may still
            // show from another type.
            holder.likedPhotoSpace.setVisibility(View.GONE);          
            holder.reviewSpace.setVisibility(View.GONE);
            holder.likeText.setVisibility(View.GONE);
            holder.ratingBar.setVisibility(View.GONE);
            holder.reviewText.setVisibility(View.GONE);
            holder.photoCaption.setVisibility(View.GONE);
            holder.photoView.setVisibility(View.GONE);
            
            // placeName stays hidden for this type; the place name goes into placePhoto below
            // instead.
            holder.placeName.setVisibility(View.GONE);
            holder.placePhoto.setVisibility(View.VISIBLE);
            holder.placeTags.setVisibility(View.VISIBLE);
            holder.placeAddress.setVisibility(View.VISIBLE);
            holder.thumb.setVisibility(View.VISIBLE);
            
            
            // The sentence is the username, a space, then the favorited string.
            final String username = feed.getUsername();
            String action = username + " " + mContext.getString(R.string.favorited);
            Spannable word = new SpannableString(action);
            MyClickableSpan clickSpan = new MyClickableSpan() {
                
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("UID", uid);
                    mContext.startActivity(intent);
                }
            };
            // Only the username becomes a link: with a 5-character name the span covers characters
            // 0 to 5, and the rest of the sentence stays plain text.
            word.setSpan(clickSpan, 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);               
            holder.action.setText(word);
            // LinkMovementMethod hands taps on the TextView to its ClickableSpan; without it the
            // name would be drawn in link color but wouldn't respond to taps.
            holder.action.setMovementMethod(LinkMovementMethod.getInstance()); 
                        
            // Final so the place listeners below keep this row's place.
            final Place place = feed.getPlace();
            holder.placePhoto.setText(place.getName());
            // With "vi" the tag line and address come from the *Vi fields; the tag line joins
            // cuisine and subcategory with ", ".
            if(language.equals("vi")){
                holder.placeTags.setText(place.getCuisineVi() + ", " + place.getSubcatVi());
                holder.placeAddress.setText(place.getAddressVi());
            } else {
                holder.placeTags.setText(place.getCuisine() + ", " + place.getSubcat());
                holder.placeAddress.setText(place.getAddress());
            }        
            // A long tag line is cut to a single line ending in an ellipsis.
            holder.placeTags.setMaxLines(1);
            holder.placeTags.setEllipsize(TextUtils.TruncateAt.END); 

            // The thumbnail URL is built like the avatar URL, with ic_res as the fallback
            // drawable.
            imageLoader.DisplayImage(mContext.getString(R.string.uploads_url) + place.getPhoto(), holder.thumb, R.drawable.ic_res);
            
            // A tap on the name fetches the place from the server by id before opening it. A tap
            // on the row body instead opens it straight from the feed's copy.
            holder.placePhoto.setOnClickListener(new View.OnClickListener() {         
                @Override
                public void onClick(View v) {
                    // A new client per tap carries the request name getPlaceById, the place id and
                    // the user's uid. GetPlaceById reads it from the field, which is why the field
                    // is assigned before execute.
                    client = new RestClient(mContext.getString(R.string.api_url));
                    client.AddParam("rquest", "getPlaceById");
                    client.AddParam("pid", String.valueOf(place.getPlaceID()));
                    client.AddParam("uid", db.getUserDetails().get("uid"));
                    new GetPlaceById().execute();
                }
            });
            
            // The thumbnail sends the same request as the name above.
            holder.thumb.setOnClickListener(new View.OnClickListener() {         
                @Override
                public void onClick(View v) {
                    client = new RestClient(mContext.getString(R.string.api_url));
                    client.AddParam("rquest", "getPlaceById");
                    client.AddParam("pid", String.valueOf(place.getPlaceID()));
                    client.AddParam("uid", db.getUserDetails().get("uid"));
                    new GetPlaceById().execute();
                }
            });
                                     
            // The row body opens the place screen from the feed entry without a request; the
            // extras are the same keys that GetPlaceById sends.
            holder.item.setOnClickListener(new View.OnClickListener() {           
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, PlaceViewActivity.class);
                    intent.putExtra("PID", place.getPlaceID());
                    intent.putExtra("MID", place.getMenuID());
                    intent.putExtra("FSQID", place.getFsqID());
                    intent.putExtra("LAT", place.getLat());
                    intent.putExtra("LNG", place.getLng());
                    intent.putExtra("NAME", place.getName());
                    intent.putExtra("OPEN", place.getOpenHour());
                    intent.putExtra("PRICE", place.getPrice());
                    intent.putExtra("RATE", place.getRating());
                    intent.putExtra("RATE_NO", place.getRatingNo());
                    intent.putExtra("PHONE", place.getPhone());
                    intent.putExtra("WEB", place.getWebsite());
                    intent.putExtra("PHOTO", place.getPhoto());
                    intent.putExtra("FAV", place.isFav());
                    intent.putExtra("CAT", place.getCategory());
                    intent.putExtra("CAT_VI", place.getCategoryVi());
                    intent.putExtra("BOOKMARK", place.isBookmarked());
                    // With "vi" the text extras are filled from the *Vi fields under the same
                    // keys, so the place screen reads one key set for both languages.
                    if (language.equals("vi")) {
                        intent.putExtra("ADD", place.getAddressVi());
                        intent.putExtra("DESC", place.getDescriptionVi());
                        intent.putExtra("CUISINE", place.getCuisineVi());
                        intent.putExtra("SUBCAT", place.getSubcatVi());
                        intent.putExtra("STYLE", place.getStyleVi());
                        intent.putExtra("OCC", place.getOccasionsVi());
                        intent.putExtra("SVC", place.getServicesVi());
                    } else {
                        intent.putExtra("ADD", place.getAddress());
                        intent.putExtra("DESC", place.getDescription());
                        intent.putExtra("CUISINE", place.getCuisine());
                        intent.putExtra("SUBCAT", place.getSubcat());
                        intent.putExtra("STYLE", place.getStyle());
                        intent.putExtra("OCC", place.getOccasions());
                        intent.putExtra("SVC", place.getServices());
                    }
                    
                    mContext.startActivity(intent);
                }
            }); 
        }
        
        // new photo
        else if (feed.getType().equals("photo_post")) {
            // Photo posts show the place name, the photo and the like line, and hide the place
            // block, the rating and the other row types' sections.
            holder.likedPhotoSpace.setVisibility(View.GONE);
            holder.reviewSpace.setVisibility(View.GONE);
            holder.placeAddress.setVisibility(View.GONE);
            holder.placeTags.setVisibility(View.GONE);
            holder.ratingBar.setVisibility(View.GONE);
            holder.reviewText.setVisibility(View.GONE);
            holder.thumb.setVisibility(View.GONE);
            holder.placePhoto.setVisibility(View.GONE);
            
            holder.placeName.setVisibility(View.VISIBLE);
            holder.photoView.setVisibility(View.VISIBLE);
            holder.likeText.setVisibility(View.VISIBLE);
            
            // Same clickable-username sentence as above, ending with the posted_photo string.
            final String username = feed.getUsername();
            String action = username + " " + mContext.getString(R.string.posted_photo);
            Spannable word = new SpannableString(action);
            MyClickableSpan clickSpan = new MyClickableSpan() {
                
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("UID", uid);
                    mContext.startActivity(intent);
                }
            };
            word.setSpan(clickSpan, 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);               
            holder.action.setText(word);                      
            holder.action.setMovementMethod(LinkMovementMethod.getInstance()); 
            
            // Final so the photo listeners keep this row's photo.
            final Photo photo = feed.getPhoto();
            
            // The like count is parsed and turned into one of four phrasings that count the viewer
            // separately. With 5 likes including the viewer's, the line is the you string, " 4 ",
            // then people_like_this, so it counts only the other people.
            int likes = Integer.valueOf(photo.getLikes());
            if (likes == 1) {
                // The liked flag is text; only the exact string "true" counts as the viewer's
                // like.
                if (photo.isLiked().equals("true")) {
                    holder.likeText.setText(mContext.getResources().getString(R.string.you_like_this));
                } else {                    
                    holder.likeText.setText(likes + " " +  mContext.getResources().getString(R.string.person_likes_this));                    
                }
            } else if (likes == 0) {
                // Zero likes hides the line, undoing the VISIBLE set above only in this case.
                holder.likeText.setVisibility(View.GONE);
            } else if (likes == 2) {
                // At 2 likes with the viewer among them, the other person is counted as " 1 "
                // followed by the singular person_like string.
                if (photo.isLiked().equals("true")) {
                    holder.likeText.setText(mContext.getResources().getString(R.string.you) + " 1 " + mContext.getResources().getString(R.string.person_like));
                } else {
                    holder.likeText.setText("2 " + mContext.getResources().getString(R.string.people_like_this));
                }
            } else {
                if (photo.isLiked().equals("true")) {
                    holder.likeText.setText(mContext.getResources().getString(R.string.you) + " " + (likes - 1) + " " + mContext.getResources().getString(R.string.people_like_this));
                } else {
                    holder.likeText.setText(likes + " " + mContext.getResources().getString(R.string.people_like_this));
                } 
            }
            // The place name is tappable and runs the same getPlaceById request, using the photo's
            // place id.
            holder.placeName.setText(photo.getPlacename());
            holder.placeName.setOnClickListener(new View.OnClickListener() {               
                @Override
                public void onClick(View v) {
                    client = new RestClient(mContext.getString(R.string.api_url));
                    client.AddParam("rquest", "getPlaceById");
                    client.AddParam("pid", String.valueOf(photo.getPlaceID()));
                    client.AddParam("uid", db.getUserDetails().get("uid"));
                    new GetPlaceById().execute();
                }
            });
            
            // A non-empty caption is shown wrapped in double quotes; an empty one hides the
            // caption view.
            if (!photo.getCaption().equals("")) {
                holder.photoCaption.setText("\"" + photo.getCaption() + "\"");
                holder.photoCaption.setVisibility(View.VISIBLE);
            } else {
                holder.photoCaption.setVisibility(View.GONE);
            }
            
            // A final copy of the holder for the loader callbacks, since an anonymous class can
            // capture only final or effectively final locals.
            final ViewHolder holder1 = holder;
            // The full photo uses Universal Image Loader's shared instance instead of imageLoader.
            ImageLoader hires = ImageLoader.getInstance();
            // ic_res is shown for an empty URI, results are cached on disc, and IN_SAMPLE_INT
            // decodes with an integer sample size to reduce bitmap memory.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_res)
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
            
            // While the image loads the view shows blank, a failure shows ic_res, and a successful
            // load fades in with fade_in; cancellation leaves the view as it is.
            hires.displayImage(mContext.getString(R.string.uploads_url) + photo.getLink(), holder.photoView, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    holder1.photoView.setImageResource(R.drawable.blank);
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder1.photoView.setImageResource(R.drawable.ic_res);
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
                    holder1.photoView.setAnimation(anim);
                    anim.start();
                }
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
            
            // A tap on the row body opens the photo screen with the photo's fields and the time as
            // shown.
            holder.item.setOnClickListener(new View.OnClickListener() {           
                @Override
                public void onClick(View view) {
                    // The same time rewrite as above is redone at tap time from currentFeed, so
                    // the TIME extra belongs to this row and already reads in the chosen language.
                    String time = currentFeed.getTime();
                    if (language.equals("vi")){
                        time = time.replace("ago", "trước");
                        if (time.indexOf("second") > -1) {
                            time = time.replace("seconds", "giây");
                            time = time.replace("second", "giây");
                        }
                        if (time.indexOf("minute") > -1) {
                            time = time.replace("minutes", "phút");
                            time = time.replace("minute", "phút");
                        }
                        if (time.indexOf("hour") > -1) {
                            time = time.replace("hours", "giờ");
                            time = time.replace("hour", "giờ");
                        }
                        if (time.indexOf("day") > -1) {
                            time = time.replace("days", "ngày");
                            time = time.replace("day", "ngày");
                        }
                        if (time.indexOf("week") > -1) {
                            time = time.replace("weeks", "tuần");
                            time = time.replace("week", "tuần");
                        }
                        if (time.indexOf("month") > -1) {
                            time = time.replace("months", "tháng");
                            time = time.replace("month", "tháng");
                        }
                        if (time.indexOf("year") > -1) {
                            time = time.replace("years", "năm");
                            time = time.replace("year", "năm");
                        }
                    }
                    
                    // The photo fields are passed one by one. LIKES and ISLIKED carry the values
                    // as received, and the photo screen derives its own like text from them.
                    Intent intent = new Intent(mContext, FeedPhotoViewActivity.class);
                    intent.putExtra("PHID", photo.getPhotoID());
                    intent.putExtra("PID", photo.getPlaceID());
                    intent.putExtra("PLACENAME", photo.getPlacename());
                    intent.putExtra("LINK", photo.getLink());
                    intent.putExtra("CAPTION", photo.getCaption());
                    intent.putExtra("UID", photo.getUserID());
                    intent.putExtra("USERNAME", photo.getUsername());
                    intent.putExtra("TIME", time);
                    intent.putExtra("LIKES", photo.getLikes());
                    intent.putExtra("ISLIKED", photo.isLiked());
                    mContext.startActivity(intent);
                }
            });
            
        }
        
        // like photo
        else if (feed.getType().equals("photo_like")) {
            // Liked-photo rows show only the likedPhotoSpace section under the action sentence;
            // the place, photo-post, review and like views are hidden.
            holder.reviewSpace.setVisibility(View.GONE);
            holder.placeAddress.setVisibility(View.GONE);
            holder.placeTags.setVisibility(View.GONE);
            holder.photoCaption.setVisibility(View.GONE);
            holder.photoView.setVisibility(View.GONE);
            holder.thumb.setVisibility(View.GONE);
            holder.placePhoto.setVisibility(View.GONE);
            holder.placeName.setVisibility(View.GONE);
            holder.ratingBar.setVisibility(View.GONE);
            holder.likeText.setVisibility(View.GONE);
            holder.reviewText.setVisibility(View.GONE);
            holder.ratingBar.setVisibility(View.GONE);
            
            holder.likedPhotoSpace.setVisibility(View.VISIBLE);
            
            // The sentence is the username, a space, then the liked_photo string, with the name as
            // the link.
            final String username = feed.getUsername();
            String action = username + " " + mContext.getString(R.string.liked_photo);
            Spannable word = new SpannableString(action);
            MyClickableSpan clickSpan = new MyClickableSpan() {
                
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("UID", uid);
                    mContext.startActivity(intent);
                }
            };
            word.setSpan(clickSpan, 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);               
            holder.action.setText(word);
            holder.action.setMovementMethod(LinkMovementMethod.getInstance()); 
            
            // The liked photo. Its owner, read through getUserID and getUsername, can be a
            // different user from the one named in the action sentence.
            final Photo photo = feed.getPhoto();
            
            // The owner's name and avatar both open the owner's profile, not the profile of the
            // user who liked the photo.
            holder.likedPhotoUsername.setText(photo.getUsername());
            holder.likedPhotoUsername.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("UID", photo.getUserID());
                    mContext.startActivity(intent);
                }
            });
            
            // The owner's avatar is loaded through imageLoader with ic_ava as the fallback.
            imageLoader.DisplayImage(mContext.getString(R.string.uploads_url) + photo.getAva(), holder.likedPhotoAva, R.drawable.ic_ava);
            holder.likedPhotoAva.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("UID", photo.getUserID());
                    mContext.startActivity(intent);
                }
            });
            
            // The caption is quoted without the empty check used for photo posts, so an empty
            // caption appears as two quote marks.
            holder.likedPhotoCaption.setText("\"" + photo.getCaption() + "\"");
            
            // Same loader setup as photo posts, pointed at the likedPhoto view inside the
            // liked-photo section.
            final ViewHolder holder1 = holder;
            ImageLoader hires = ImageLoader.getInstance();
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_res)
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
            
            hires.displayImage(mContext.getString(R.string.uploads_url) + photo.getLink(), holder.likedPhoto, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    holder1.likedPhoto.setImageResource(R.drawable.blank);
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder1.likedPhoto.setImageResource(R.drawable.ic_res);
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {              
                    Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
                    holder1.likedPhoto.setAnimation(anim);
                    anim.start();
                }
                @Override
                public void onLoadingCancelled(String imageUri, View view) {                
                }
            });
            
            // Opens the same photo screen with the same extras as a photo-post row.
            holder.item.setOnClickListener(new View.OnClickListener() {           
                @Override
                public void onClick(View view) {
                    // The time is rewritten again from currentFeed, as in the photo-post listener.
                    String time = currentFeed.getTime();
                    if (language.equals("vi")){
                        time = time.replace("ago", "trước");
                        if (time.indexOf("second") > -1) {
                            time = time.replace("seconds", "giây");
                            time = time.replace("second", "giây");
                        }
                        if (time.indexOf("minute") > -1) {
                            time = time.replace("minutes", "phút");
                            time = time.replace("minute", "phút");
                        }
                        if (time.indexOf("hour") > -1) {
                            time = time.replace("hours", "giờ");
                            time = time.replace("hour", "giờ");
                        }
                        if (time.indexOf("day") > -1) {
                            time = time.replace("days", "ngày");
                            time = time.replace("day", "ngày");
                        }
                        if (time.indexOf("week") > -1) {
                            time = time.replace("weeks", "tuần");
                            time = time.replace("week", "tuần");
                        }
                        if (time.indexOf("month") > -1) {
                            time = time.replace("months", "tháng");
                            time = time.replace("month", "tháng");
                        }
                        if (time.indexOf("year") > -1) {
                            time = time.replace("years", "năm");
                            time = time.replace("year", "năm");
                        }
                    }
                    Intent intent = new Intent(mContext, FeedPhotoViewActivity.class);
                    intent.putExtra("PHID", photo.getPhotoID());
                    intent.putExtra("PID", photo.getPlaceID());
                    intent.putExtra("PLACENAME", photo.getPlacename());
                    intent.putExtra("LINK", photo.getLink());
                    intent.putExtra("CAPTION", photo.getCaption());
                    intent.putExtra("UID", photo.getUserID());
                    intent.putExtra("USERNAME", photo.getUsername());
                    intent.putExtra("TIME", time);
                    intent.putExtra("LIKES", photo.getLikes());
                    intent.putExtra("ISLIKED", photo.isLiked());
                    mContext.startActivity(intent);
                }
            });
        }
        
        // new review
        else if (feed.getType().equals("review_post")) {
            
            // New-review rows show the place name, the rating bar and, depending on the count, the
            // like line; the place block and photo views are hidden.
            holder.likedPhotoSpace.setVisibility(View.GONE);
            
            holder.reviewSpace.setVisibility(View.GONE);
            holder.placeAddress.setVisibility(View.GONE);
            holder.placeTags.setVisibility(View.GONE);
            holder.photoCaption.setVisibility(View.GONE);
            holder.photoView.setVisibility(View.GONE);
            holder.thumb.setVisibility(View.GONE);
            holder.placePhoto.setVisibility(View.GONE);
                       
            // Final so the name and row listeners below keep this row's review.
            final Review review = feed.getReview(); 
            
            holder.placeName.setVisibility(View.VISIBLE);
            holder.ratingBar.setVisibility(View.VISIBLE);
            
            holder.likeText.setVisibility(View.VISIBLE);
            // The like phrasing follows the same four cases as photo posts, with hasLiked as the
            // viewer's flag; for example, 3 likes without the viewer gives "3 " and
            // people_like_this.
            int likes = Integer.valueOf(review.getLikes());
            if (likes == 1) {
                if (review.hasLiked().equals("true")) {
                    holder.likeText.setText(mContext.getResources().getString(R.string.you_like_this));
                } else {                    
                    holder.likeText.setText(likes + " " +  mContext.getResources().getString(R.string.person_likes_this));                    
                }
            } else if (likes == 0) {
                // Zero likes hides the label.
                holder.likeText.setVisibility(View.GONE);
            } else if (likes == 2) {
                if (review.hasLiked().equals("true")) {
                    holder.likeText.setText(mContext.getResources().getString(R.string.you) + " 1 " + mContext.getResources().getString(R.string.person_like));
                } else {
                    holder.likeText.setText("2 " + mContext.getResources().getString(R.string.people_like_this));
                }
            } else {
                if (review.hasLiked().equals("true")) {
                    holder.likeText.setText(mContext.getResources().getString(R.string.you) + " " + (likes - 1) + " " + mContext.getResources().getString(R.string.people_like_this));
                } else {
                    holder.likeText.setText(likes + " " + mContext.getResources().getString(R.string.people_like_this));
                } 
            }

            // The verb depends on whether the review has text.
            String action;
            // A review with text uses reviewed_new and shows its text quoted, up to three lines
            // with an ellipsis. A null or empty text uses rated_new and hides the text view,
            // leaving only the stars.
            if (review.getReview() != null && !review.getReview().equals("")) {         
                action = mContext.getString(R.string.reviewed_new);
                holder.reviewText.setText("\"" + review.getReview() + "\"");
                holder.reviewText.setMaxLines(3);
                holder.reviewText.setEllipsize(TextUtils.TruncateAt.END); 
                holder.reviewText.setVisibility(View.VISIBLE);
            } else {
                holder.reviewText.setVisibility(View.GONE);                
                action = mContext.getString(R.string.rated_new);
            }
            
            // The username is put in front of the chosen verb and turned into the profile link, as
            // in the other branches.
            final String username = feed.getUsername();  
            String word = username + " " + action;
            
            Spannable span = new SpannableString(word);
            MyClickableSpan clickSpan = new MyClickableSpan() {
                
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("UID", uid);
                    mContext.startActivity(intent);
                }
            };
            span.setSpan(clickSpan, 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);               
            holder.action.setText(span);
            holder.action.setMovementMethod(LinkMovementMethod.getInstance()); 
            
            // The place name is tappable and sends the getPlaceById request with the review's
            // place id.
            holder.placeName.setText(review.getPlaceName());
            // The bar shows the review's own rating, not the place's average.
            holder.ratingBar.setRating(review.getRating());
            holder.placeName.setOnClickListener(new View.OnClickListener() {               
                @Override
                public void onClick(View v) {
                    client = new RestClient(mContext.getString(R.string.api_url));
                    client.AddParam("rquest", "getPlaceById");
                    client.AddParam("pid", String.valueOf(review.getPID()));
                    client.AddParam("uid", db.getUserDetails().get("uid"));
                    new GetPlaceById().execute();
                }
            });
            
            // A tap on the row body opens the review screen, but only when the check below passes.
            holder.item.setOnClickListener(new View.OnClickListener() {           
                @Override
                public void onClick(View view) {
                    // This TIME extra is the feed time as received, without the rewrite the photo
                    // rows apply.
                    String time = currentFeed.getTime();
                    // Because && binds tighter than ||, this reduces to "the review text is
                    // non-empty, or the current user wrote the review". So a rating with no text
                    // by someone else never opens the review screen. The check calls
                    // getUserDetails on every click, and it assumes the stored uid is non-null; a
                    // null review text counts as empty, as above.
                    if (!db.getUserDetails().get("uid").equals(review.getUID())
                            && !TextUtils.isEmpty(review.getReview()) || !TextUtils.isEmpty(review.getReview())
                            || db.getUserDetails().get("uid").equals(review.getUID())) {
                        // PAGE carries the menu_network string, and RATING is sent as text through
                        // String.valueOf; the other review fields pass as read.
                        Intent intent = new Intent(mContext, ReviewViewActivity.class);
                        intent.putExtra("PAGE", mContext.getResources().getString(R.string.menu_network));
                        intent.putExtra("RID", review.getRID());
                        intent.putExtra("PID", review.getPID());
                        intent.putExtra("PLACENAME", review.getPlaceName());
                        intent.putExtra("UID", review.getUID());
                        intent.putExtra("USERNAME", review.getUsername());
                        intent.putExtra("TIME", time);
                        intent.putExtra("RATING", String.valueOf(review.getRating()));
                        intent.putExtra("REVIEW", review.getReview());
                        intent.putExtra("LIKES", review.getLikes());
                        intent.putExtra("AVA", review.getAva());
                        intent.putExtra("HASLIKED", review.hasLiked());
                        mContext.startActivity(intent);
                    }
                }
            });
        }

        // review upvote
        else if (feed.getType().equals("review_upvote")) { 
            // Review-upvote rows show only the reviewSpace section, which holds the liked review's
            // author, place, stars and text.
            holder.likedPhotoSpace.setVisibility(View.GONE);
            holder.placeAddress.setVisibility(View.GONE);
            holder.placeTags.setVisibility(View.GONE);
            holder.photoCaption.setVisibility(View.GONE);
            holder.photoView.setVisibility(View.GONE);
            holder.thumb.setVisibility(View.GONE);
            holder.placePhoto.setVisibility(View.GONE);
            holder.placeName.setVisibility(View.GONE);
            holder.ratingBar.setVisibility(View.GONE);
            holder.likeText.setVisibility(View.GONE);
            holder.reviewText.setVisibility(View.GONE);
            holder.ratingBar.setVisibility(View.GONE);
            
            holder.reviewSpace.setVisibility(View.VISIBLE);
            
            // The sentence names the user who liked the review, followed by the liked_review
            // string.
            final String username = feed.getUsername();            
            String action = username + " " + mContext.getString(R.string.liked_review);
            Spannable word = new SpannableString(action);
            MyClickableSpan clickSpan = new MyClickableSpan() {
                
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("UID", uid);
                    mContext.startActivity(intent);
                }
            };
            word.setSpan(clickSpan, 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);               
            holder.action.setText(word);
            holder.action.setMovementMethod(LinkMovementMethod.getInstance()); 
            
            // The review that was liked. Its author, through getUID, can differ from the user in
            // the sentence.
            final Review review = feed.getReview();
            // The review author's avatar; both it and the author name below open the author's
            // profile.
            imageLoader.DisplayImage(mContext.getString(R.string.uploads_url) + review.getAva(), holder.reviewAva, R.drawable.ic_ava);
            holder.reviewAva.setOnClickListener(new View.OnClickListener() {          
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("UID", review.getUID());
                    mContext.startActivity(intent);                  
                }
            });
            
            holder.reviewName.setText(review.getUsername());
            holder.reviewName.setOnClickListener(new View.OnClickListener() {          
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("UID", review.getUID());
                    mContext.startActivity(intent);                  
                }
            });
            
            // The review's place name sends the same getPlaceById request as the place links in
            // other rows.
            holder.reviewPlace.setText(review.getPlaceName());
            holder.reviewPlace.setOnClickListener(new View.OnClickListener() {               
                @Override
                public void onClick(View v) {
                    client = new RestClient(mContext.getString(R.string.api_url));
                    client.AddParam("rquest", "getPlaceById");
                    client.AddParam("pid", String.valueOf(review.getPID()));
                    client.AddParam("uid", db.getUserDetails().get("uid"));
                    new GetPlaceById().execute();
                }
            });
            
            // The stars are drawn in this section's own rating bar, separate from the ratingBar
            // used by new-review rows.
            holder.reviewRating.setRating(review.getRating());
            
            String comment = review.getReview();
                        
            // An empty or null comment hides the quote view.
            if (TextUtils.isEmpty(comment)) {
                holder.reviewReview.setVisibility(View.GONE);
            } else {
              // The comment is shown unquoted, up to three lines ending in an ellipsis; VISIBLE is
              // set again because a reused row may have hidden it.
              holder.reviewReview.setText(comment);
              holder.reviewReview.setMaxLines(3);
              holder.reviewReview.setEllipsize(TextUtils.TruncateAt.END);
              holder.reviewReview.setVisibility(View.VISIBLE);
            }
            
            // Opens the review screen with the same extras and the same gate as a new-review row.
            holder.item.setOnClickListener(new View.OnClickListener() {           
                @Override
                public void onClick(View view) {
                    String time = currentFeed.getTime();
                    if (!db.getUserDetails().get("uid").equals(review.getUID())
                            && !TextUtils.isEmpty(review.getReview()) || !TextUtils.isEmpty(review.getReview())
                            || db.getUserDetails().get("uid").equals(review.getUID())) {
                        Intent intent = new Intent(mContext, ReviewViewActivity.class);
                        intent.putExtra("PAGE", mContext.getResources().getString(R.string.menu_network));
                        intent.putExtra("RID", review.getRID());
                        intent.putExtra("PID", review.getPID());
                        intent.putExtra("PLACENAME", review.getPlaceName());
                        intent.putExtra("UID", review.getUID());
                        intent.putExtra("USERNAME", review.getUsername());
                        intent.putExtra("TIME", time);
                        intent.putExtra("RATING", String.valueOf(review.getRating()));
                        intent.putExtra("REVIEW", review.getReview());
                        intent.putExtra("LIKES", review.getLikes());
                        intent.putExtra("AVA", review.getAva());
                        intent.putExtra("HASLIKED", review.hasLiked());
                        mContext.startActivity(intent);
                    }
                }
            });
        }
        
        // follow
        else if (feed.getType().equals("follow")) {
            
            // Follow rows hide every optional section, so only the avatar, the time and the action
            // sentence remain.
            holder.likedPhotoSpace.setVisibility(View.GONE);
            holder.placeAddress.setVisibility(View.GONE);
            holder.placeTags.setVisibility(View.GONE);
            holder.photoCaption.setVisibility(View.GONE);
            holder.photoView.setVisibility(View.GONE);
            holder.thumb.setVisibility(View.GONE);
            holder.placePhoto.setVisibility(View.GONE);
            holder.placeName.setVisibility(View.GONE);
            holder.ratingBar.setVisibility(View.GONE);
            holder.likeText.setVisibility(View.GONE);
            holder.reviewText.setVisibility(View.GONE);
            holder.ratingBar.setVisibility(View.GONE);
            holder.reviewSpace.setVisibility(View.GONE);
            
            // The user who was followed; the entry's own uid and username belong to the follower.
            final User user = feed.getUser();
            final String username = feed.getUsername(); 
            // The sentence is the follower's name, a space, followed_new, a space, then the
            // followed user's name. Each name gets its own link.
            String action = username + " " + mContext.getString(R.string.followed_new) + " " + user.getName();
            Spannable word = new SpannableString(action);
            MyClickableSpan clickSpan = new MyClickableSpan() {
                
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("UID", uid);
                    mContext.startActivity(intent);
                }
            };
            // The first span covers the follower's name and opens the follower's profile.
            word.setSpan(clickSpan, 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);               
            
            MyClickableSpan clickSpan2 = new MyClickableSpan() {
                
                @Override 
                public void onClick(View arg0) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("UID", user.getUID());
                    mContext.startActivity(intent);
                }
            };
            
            // The second span starts after the follower's name, the verb and the two spaces. With
            // a 4-character name and an 8-character verb it starts at 4 + 8 + 2 = 14, the first
            // letter of the followed user's name, and runs to the end of the sentence.
            word.setSpan(clickSpan2, username.length() + mContext.getString(R.string.followed_new).length() + 2, action.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
            holder.action.setText(word);
            holder.action.setMovementMethod(LinkMovementMethod.getInstance());
                                     
            // A tap on the row body opens the followed user's profile, not the follower's.
            holder.item.setOnClickListener(new View.OnClickListener() {           
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("UID", user.getUID());
                    mContext.startActivity(intent);
                }
            });
        }
        // The same row is returned whether it was inflated or reused, now filled for this
        // position.
        return convertView;
    }

    /**
     * Holds one row's child views, found once by id and reused across binds. Each type branch sets
     * the visibility of the groups it uses and of those other types show, because a reused row
     * keeps whatever the previous entry left.
     */
    private static class ViewHolder {
        ImageView ava;
        TextView action;
        TextView time;
        TextView placeName;
        TextView placePhoto;
        TextView placeAddress;
        TextView placeTags;
        RatingBar ratingBar;
        TextView reviewText;
        TextView photoCaption;
        ImageView photoView;
        LinearLayout item;
        ImageView thumb;
        TextView likeText;
        
        TextView reviewName;
        ImageView reviewAva;
        RatingBar reviewRating;
        TextView reviewReview;
        TextView reviewPlace;
        LinearLayout reviewSpace;
        
        /**
         * The liked-photo group is shown only for photo_like rows.
         */
        LinearLayout likedPhotoSpace;
        TextView likedPhotoUsername;
        ImageView likedPhotoAva;
        TextView likedPhotoCaption;
        ImageView likedPhoto;
    }
    
    /**
     * Base for the username links. Its own onClick does nothing, so each use overrides onClick to
     * open the right profile.
     */
    public class MyClickableSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
        }
        
        @Override
        public void updateDrawState(TextPaint ds) {
            // The text is drawn in the paint's link color with the underline turned off, so names
            // read as links without being underlined.
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
    }
    
    /**
     * Fetches one place by the request stored in client and opens the place screen. It is started
     * only after a click listener has assigned a new client.
     */
    private class GetPlaceById extends AsyncTask<String, Integer, String> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute, so it stays up for the whole
         * request.
         */
        private ProgressDialog mProgressDialog;
        
        /**
         * Runs off the UI thread. Any exception from the request is printed, and the client's
         * response is still returned, whatever it holds after the failure.
         */
        protected String doInBackground(String... strings) {
            try {
                client.Execute(RestClient.RequestMethod.GET);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String response = client.getResponse();
            return response;
        }

        /**
         * Runs on the UI thread before the request: a progress dialog with no title shows the
         * load_title string.
         */
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.load_title));
            mProgressDialog.show();
        }

        /**
         * Back on the UI thread, the dialog is closed first. A null response opens nothing.
         * Otherwise the JSON becomes a Place through Gson with a TypeToken, and the same extras as
         * the favorite row's body tap are sent to the place screen through the context cast to
         * Activity.
         */
        protected void onPostExecute(String response) {
            mProgressDialog.dismiss();
            // Nothing opens for a null response; the user only sees the dialog disappear.
            if (response != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<Place>() {
                }.getType();
                Place place = gson.fromJson(response, type);
                Intent intent = new Intent(mContext, PlaceViewActivity.class);
                intent.putExtra("PID", place.getPlaceID());
                intent.putExtra("MID", place.getMenuID());
                intent.putExtra("FSQID", place.getFsqID());
                intent.putExtra("LAT", place.getLat());
                intent.putExtra("LNG", place.getLng());
                intent.putExtra("NAME", place.getName());
                intent.putExtra("OPEN", place.getOpenHour());
                intent.putExtra("PRICE", place.getPrice());
                intent.putExtra("RATE", place.getRating());
                intent.putExtra("RATE_NO", place.getRatingNo());
                intent.putExtra("PHONE", place.getPhone());
                intent.putExtra("WEB", place.getWebsite());
                intent.putExtra("PHOTO", place.getPhoto());
                intent.putExtra("FAV", place.isFav());
                intent.putExtra("CAT", place.getCategory());
                intent.putExtra("CAT_VI", place.getCategoryVi());
                intent.putExtra("BOOKMARK", place.isBookmarked());
                // The language choice repeats the one in the favorite row, so both paths fill ADD,
                // DESC, CUISINE, SUBCAT, STYLE, OCC and SVC from matching fields.
                if (language.equals("vi")) {
                    intent.putExtra("ADD", place.getAddressVi());
                    intent.putExtra("DESC", place.getDescriptionVi());
                    intent.putExtra("CUISINE", place.getCuisineVi());
                    intent.putExtra("SUBCAT", place.getSubcatVi());
                    intent.putExtra("STYLE", place.getStyleVi());
                    intent.putExtra("OCC", place.getOccasionsVi());
                    intent.putExtra("SVC", place.getServicesVi());
                } else {
                    intent.putExtra("ADD", place.getAddress());
                    intent.putExtra("DESC", place.getDescription());
                    intent.putExtra("CUISINE", place.getCuisine());
                    intent.putExtra("SUBCAT", place.getSubcat());
                    intent.putExtra("STYLE", place.getStyle());
                    intent.putExtra("OCC", place.getOccasions());
                    intent.putExtra("SVC", place.getServices());
                }
                
                ((Activity) mContext).startActivity(intent);

            }
        }
    }
}
