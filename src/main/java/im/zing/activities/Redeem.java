/*
 * Loads a rewards catalog and the user's point balance through the process manager and shows them
 * in a themed dialog. The list is grouped by category and each category can be collapsed. The user
 * can buy any item whose cost the balance covers. onCreate calls getCatalog, whose listener stores
 * the results in dmCatalog and iUserPoints and posts a Message to handler. On SUCCESS_INIT,
 * handler calls init, which groups the catalog into RewardCategory objects and hands them to
 * ProductAdapter. Tapping an affordable reward calls purchaseProduct, whose result also comes back
 * through handler as a success or error dialog.
 */
package im.zing.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.comms.ProcessManager;
import im.zing.data.Reward;
import im.zing.data.RewardCategory;
import im.zing.utils.DataMap;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Class Redeem is responsible for managing user's points on Zing and attempts to redeem
 * them for prizes.
 */
public class Redeem extends cActivity {
    
    /** The list that shows the products in the store. */
    private ListView lv = null;

    /** The adapter for the product list. */
    private ProductAdapter pAdapter = null;
    
    /** The dialog showing the catalog. */
    private ThemedDialog dialog = null;

    /**
     * These ids serve both as Message.what codes for handler and as dialog ids for onCreateDialog;
     * SUCCESS_REDEEM and ERROR_REDEEM are used both ways, so every value must stay distinct.
     */
    private final int DIALOG_REDEEM = 0;
    private final int SUCCESS_REDEEM = 1;
    private final int ERROR_REDEEM = 2;
    private final int REDEEM = 4;
    private final int ERROR_INIT = 11;
    private final int SUCCESS_INIT = 12;
    private final int DIALOG_INIT = 13;
    private final int DIALOG_ERROR = 14;
    
    /** The user's reward categories. */
    private ArrayList<Object> alRewards = null;
    
    /** The product catalog for the application. */
    private DataMap dmCatalog = null;
    
    /** The user's balance. */
    private int iUserPoints = -1;
    
    /* (non-Javadoc)
     * @see im.zing.cActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The catalog request starts at once; the catalog dialog is only built later, in init,
        // once the response has reached handler.
        getCatalog();
    }
    
    /**
     * Initialize the view of the Redeem activity. This called after retrieving
     * the product catalog. The error parameter is shown in case the catalog
     * holds no items.
     * 
     * @param strError		The error message.
     */
    private void init(String strError) {
    	//create the view
        View v = View.inflate(new ContextThemeWrapper(this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")), R.layout.redeem, null);
        // The list uses the platform's android.R.id.list id, so the layout must declare a ListView
        // with that id.
        lv = (ListView) v.findViewById(android.R.id.list);
        
        //if the user's balance has been received set the information on the top of the catalog page
        if(iUserPoints > -1) {
        	TextView txt = (TextView) v.findViewById(R.id.strRedeemPointsMsg);
	        txt.setPadding((int) Theme.getDimenForTheme(app, "dialogPadding"), 0, (int) Theme.getDimenForTheme(app, "dialogPadding"), 0);
        	
	        // Stops at the first item whose RewardCredits the balance covers. With a balance of 50
	        // and items costing 80 then 40, the second item switches the text to the "enough"
	        // message. If no item qualifies, the layout's own text stays. Integer.parseInt throws
	        // if a credit value is not an integer.
	        for(int i=0; i<dmCatalog.count(); i++) {
	        	if (iUserPoints >= Integer.parseInt(dmCatalog.item(i, "RewardCredits").toString()) ) {
	            	txt.setText(R.string.redeemUserPointsMsgEnough);
	            	break;
	        	}
	        }
        }

        TextView txt = (TextView) v.findViewById(R.id.strRedeemPoints);
        // A negative (unknown) balance is displayed as 0 points.
        txt.setText(String.format(this.getString(R.string.redeemUserPoints), iUserPoints<0?0:iUserPoints ));
        
        //create the dialog box for the redeemable catalog
        dialog = new ThemedDialog(app, this);
        
        dialog.setIcon(R.drawable.dialog_info);
        dialog.setTitle(R.string.settingsBtnRedeem);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            	//upon dismissal close the activity
            	Redeem.this.finish();
            }
        });
        dialog.setPositiveButton(this.getString(R.string.dialogCloseButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//upon accepting close the dialog box and the activity
            	dialog.dismiss();
            	Redeem.this.finish();				
			}
			});
        
        // With no catalog items, the list is hidden and the message line shows strError when
        // given, otherwise the default "no items" text. strError is only displayed on this path.
        if (dmCatalog == null || dmCatalog.count() == 0) {
			//hide the product catalog
        	lv.setVisibility(View.GONE);
        	TextView txt1 = (TextView) v.findViewById(R.id.strRedeemPointsSelectReward);
			txt1.setText((strError==null?this.getString(R.string.redeemUserPointsMsgNoItems):strError));     
			dialog.setContentView(v);
			dialog.show();
        } else {
        	//if the catalog has not been outfitted to the activity, outfit a list of reward categories
            if (alRewards == null) alRewards = new ArrayList<Object>();
            
            // Groups catalog rows by their "Category" text with a linear search. Categories appear
            // in the order they are first met, and rewards keep catalog order. Rows A(X), B(Y),
            // C(X) give X:[A, C] then Y:[B]. Each Reward takes StoreProductID, Product,
            // Description and RewardCredits, with the id and credits parsed as ints.
            for(int i=0; i<dmCatalog.count(); i++) {
            	//group each item in the catalog into its reward category
            	RewardCategory rcTmp = null;
            	for(Object rc : alRewards) {
            		if(((RewardCategory)rc).name.equals(dmCatalog.item(i, "Category").toString())) {
            			((RewardCategory) rc).rewards.add(new Reward(Integer.parseInt(dmCatalog.item(i, "StoreProductID").toString()), dmCatalog.item(i, "Product").toString(), dmCatalog.item(i, "Description").toString(), Integer.parseInt(dmCatalog.item(i, "RewardCredits").toString())));
            			rcTmp = (RewardCategory) rc;
            			break;
            		}
            	}
            	
            	// No existing category matched, so a new one is created holding this row's reward.
            	if(rcTmp == null) {
            		rcTmp = new RewardCategory(dmCatalog.item(i, "Category").toString());
            		rcTmp.rewards.add(new Reward(Integer.parseInt(dmCatalog.item(i, "StoreProductID").toString()), dmCatalog.item(i, "Product").toString(), dmCatalog.item(i, "Description").toString(), Integer.parseInt(dmCatalog.item(i, "RewardCredits").toString())));	
            		alRewards.add(rcTmp);
            	}
            }
        	
            //format and display the catalog of products
	        pAdapter = new ProductAdapter(this, R.layout.contactrow, alRewards);        
	        lv.setAdapter(pAdapter); 
	         
	        lv.setDividerHeight(0);
	        lv.setVerticalFadingEdgeEnabled(false);
	        
	        dialog.setContentView(v, true);
	        dialog.show();
	        // Full-screen mode is applied after show().
	        dialog.setFullScreen();
	
	        // Forces the list to redraw once the adapter and dialog are in place.
	        refreshList();
        }
    }
    /**
     * Refresh the list on the UI thread.
     */
    private void refreshList() {
        // notifyDataSetChanged must run on the UI thread; this is also called from header click
        // handlers to redraw rows after a collapse toggle.
        runOnUiThread(new Runnable() {
            public void run() {
                pAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Purchase a product from the catalog.
     *
     * @param productId
     *          The product identifier.
     */
    private void purchaseProduct(final String productId) {        
        // The progress dialog is built by calling onCreateDialog directly rather than showDialog,
        // so each purchase creates a fresh, non-cancelable dialog that this method must dismiss
        // itself.
        final ThemedProgressDialog progress = (ThemedProgressDialog)this.onCreateDialog(DIALOG_REDEEM);
        progress.show();
        
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("pid", productId);
        // The listener dismisses the progress dialog and then reports through handler, so all
        // result dialogs are shown by handleMessage.
        app.process.AddProcess(6, 2, args, new ProcessManager.ProcessListener(){
            public void OnResponse(ProcessManager.ProcessResponseArgs args) {
                progress.dismiss();
                
                String strError = null; 
                
                HashMap<String, Object> rtn = args.getArgs();
                
                // There are three failure cases. A null result gives "try again later". A missing
                // "Store.PurchaseResult" gives the generic redeem error. A result whose text
                // contains "problem" in any case, such as "A Problem occurred", is shown verbatim
                // as an error.
                if (rtn == null) {
                    strError = Redeem.this.getString(R.string.errorTryAgainLater);
                } else if ( rtn.get("Store.PurchaseResult") == null ) { 
                    strError = Redeem.this.getString(R.string.settingsStrRedeemError);
                } else {
                	String strMsg = rtn.get("Store.PurchaseResult").toString();
                	if (strMsg.toLowerCase().indexOf("problem") >= 0 ) {
                		strError = strMsg;
                	} else {
	                    // Any other result text counts as success and is carried to handler under
	                    // "message".
	                    Message msg = new Message();
	                    Bundle b = new Bundle();
	                    b.putString("message", strMsg);
	                    msg.setData(b);
	                    msg.what = SUCCESS_REDEEM; 
	                    handler.sendMessage(msg);
                	}
                }
                // Exactly one message is sent per response, because strError stays null on the
                // success path.
                if (strError != null) {
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putString("exception", strError);
                    msg.setData(b);
                    msg.what = ERROR_REDEEM; 
                    handler.sendMessage(msg);
                }
            }
            
            // Transport errors reuse the ERROR_REDEEM path with the process manager's error text.
            public void OnError(ProcessManager.ProcessErrorArgs args) {
                progress.dismiss();

                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("exception", args.getErrorMessage());
                msg.setData(b);
                msg.what = ERROR_REDEEM; 
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * The handler for the redeem activity.
     */
    final Handler handler = new Handler() {
        
        /* (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {  
    		// Message.getData() returns an empty Bundle when none was set, so the containsKey
    		// checks below are safe for messages without data.
    		Bundle b = msg.getData();
        	
            switch(msg.what) {
            	case SUCCESS_REDEEM:
            		// A success dialog finishes the activity when dismissed, while an error dialog
            		// keeps the catalog open.
            		ThemedDialog dialogSuccess = (ThemedDialog) onCreateDialog(SUCCESS_REDEEM);
            		dialogSuccess.setMessage(b.containsKey("message")?b.getString("message"):getString(R.string.settingsStrRedeemSuccess));
            		dialogSuccess.show();
            		break;
            	case ERROR_REDEEM:
            		ThemedDialog dialogAlert = (ThemedDialog) onCreateDialog(ERROR_REDEEM);
            		dialogAlert.setMessage(b.containsKey("exception")?b.getString("exception"):getString(R.string.settingsStrRedeemError));
            		dialogAlert.show();
            		break;
            	// Init failures use the DIALOG_ERROR dialog, whose OK button finishes the activity
            	// because there is no catalog to show.
            	case ERROR_INIT:
            		ThemedDialog dialogErrorInit = (ThemedDialog) onCreateDialog(DIALOG_ERROR);
            		dialogErrorInit.setMessage(b.containsKey("error")?b.getString("error"):getString(R.string.settingsStrRedeemGetError));
            		dialogErrorInit.show();
            		break;
            	case SUCCESS_INIT:
                    // Passes along any "Store.Error" text; init displays it only when the catalog
                    // is empty.
                    init((b.containsKey("error")?b.getString("error"):null));
            		break;
            	default:
            		break;
            }
        }
    };
    
    /* (non-Javadoc)
     * @see im.zing.cActivity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // A new dialog is built on every call, and callers show and dismiss the returned instance
        // themselves. Unknown ids fall through to the superclass.
        Dialog dialog;
        switch(id) {
            case DIALOG_REDEEM:
                ThemedProgressDialog progressDialogRedeem = new ThemedProgressDialog(app, this);
                progressDialogRedeem.setMessage(R.string.settingsStrRedeemMsg);
                progressDialogRedeem.setCancelable(false);
                dialog = progressDialogRedeem;
                break;
            case SUCCESS_REDEEM:
            	ThemedDialog dialogRedeemSuccess = new ThemedDialog(app, this);
            	dialogRedeemSuccess.setIcon(R.drawable.dialog_success);
            	dialogRedeemSuccess.setTitle(R.string.dialogSuccessTitle);
            	dialogRedeemSuccess.setPositiveButton(this.getString(R.string.dialogOKButton), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	dialog.dismiss();
	                	Redeem.this.finish();
	            	}
	            });
            	dialog = dialogRedeemSuccess;
            	break;
            case ERROR_REDEEM:
            	ThemedDialog dialogRedeemError = new ThemedDialog(app, this);
            	dialogRedeemError.setIcon(R.drawable.dialog_error);
            	dialogRedeemError.setTitle(R.string.dialogErrorTitle);
            	dialogRedeemError.setPositiveButton(this.getString(R.string.dialogOKButton), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	dialog.dismiss();
	            	}
	            });
            	dialog = dialogRedeemError;
            	break;
            // The REDEEM dialog has no buttons here; the row click handler adds them depending on
            // whether the reward is affordable.
            case REDEEM:
            	ThemedDialog dialogRedeem = new ThemedDialog(app, this);
            	dialogRedeem.setIcon(R.drawable.dialog_info);
            	dialogRedeem.setTitle(R.string.btnRedeemUserPointsRedeem);                
                dialog = dialogRedeem;
                break;
            case DIALOG_INIT:
                ThemedProgressDialog progressDialogInit = new ThemedProgressDialog(app, this);
                progressDialogInit.setMessage(R.string.settingsStrRedeemGetMsg);
                progressDialogInit.setCancelable(false);
                dialog = progressDialogInit;
                break;
            case DIALOG_ERROR:
                ThemedDialog errorDialogInit = new ThemedDialog(app, this);
                errorDialogInit.setIcon(R.drawable.dialog_error);
                errorDialogInit.setTitle(R.string.dialogErrorTitle);
                errorDialogInit.setPositiveButton(this.getString(R.string.dialogOKButton), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	dialog.dismiss();
	                	Redeem.this.finish();
	            	}
	            });
                dialog = errorDialogInit;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Request the product catalog and the user's balance for use in the redeem activity.
     */
    private void getCatalog() {
        // Same pattern as purchaseProduct: a fresh non-cancelable progress dialog shown for the
        // duration of the request.
        final ThemedProgressDialog progress = (ThemedProgressDialog)this.onCreateDialog(DIALOG_INIT);
        progress.show();
        
        HashMap<String, Object> args = new HashMap<String, Object>();
        // The catalog request sends an empty argument map.
        app.process.AddProcess(6, 1, args, new ProcessManager.ProcessListener(){
            public void OnResponse(ProcessManager.ProcessResponseArgs args) {
                progress.dismiss();
                Message msg = new Message();
                
                msg.what = SUCCESS_INIT; 
                HashMap<String, Object> rtn = args.getArgs();
                // Without "Store.Catalog", ERROR_INIT is sent with no data, so handler falls back
                // to the default fetch-error text.
                if (!rtn.containsKey("Store.Catalog")) {
                	msg.what = ERROR_INIT;
                } else {
			        // These fields are written in the callback before the message is sent, and
			        // handler reads them when it processes SUCCESS_INIT.
			        dmCatalog = (DataMap)rtn.get("Store.Catalog");
			        
			        if ( rtn.containsKey("Reward.Balance") ) {
			        	// The balance is optional. If it is absent, iUserPoints stays -1, so
			        	// "credits <= iUserPoints" fails for every reward costing zero or more and
			        	// no purchase is offered.
			        	iUserPoints = Integer.parseInt(rtn.get("Reward.Balance").toString());
			        }
			        // "Store.Error" is carried under the "error" key that handler's SUCCESS_INIT
			        // case reads.
			        if ( rtn.containsKey("Store.Error") ) {
			            Bundle b = new Bundle();
			            b.putString("error", rtn.get("Store.Error").toString());
			            msg.setData(b);
			        }
                }
                handler.sendMessage(msg);
            }
            
            public void OnError(ProcessManager.ProcessErrorArgs args) {
                progress.dismiss();

                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("error", args.getErrorMessage());
                msg.setData(b);
                msg.what = ERROR_INIT; 
                handler.sendMessage(msg);
            }
        });
    }
  
    /**
     * The Class ProductAdapter.
     */
    private class ProductAdapter extends ArrayAdapter<Object> {
    	
	    /** The list of products. */
	    private ArrayList<Object> items;
	    
	    /**
	     * Instantiates a new product adapter.
	     *
	     * @param context
	     *          Context of the activity
	     * @param textViewResourceId
	     *          The text view resource identifier
	     * @param items
	     *          A list of objects (products, reward categories)
	     */
	    public ProductAdapter(Context context, int textViewResourceId, ArrayList<Object> items) {
	        super(context, textViewResourceId, items);
	        this.items = items;
	    }

	    /* (non-Javadoc)
	     * @see android.widget.ArrayAdapter#getCount()
	     */
	    @Override
	    public int getCount() {
	        // Counts one row per category plus one per reward: X with 2 rewards and Y with 1 gives
	        // 5.
	        int count = 0;

	        if (items != null) {
	        	for(Object cat : items) {
	        		count++;
	        		count += ((RewardCategory)cat).rewards.size();
	        	}
	        }

	        return count;
	    }

	    /* (non-Javadoc)
	     * @see android.widget.ArrayAdapter#getItem(int)
	     */
	    @Override
	    public Object getItem(int position) {
	        // Walks the flattened layout. For X:[A, C] and Y:[B], positions 0 to 4 map to X, A, C,
	        // Y, B. For position 2, count becomes 1 after X, 1+2 > 2 holds, and rewards.get(1)
	        // returns C. Positions past the end return null.
	        int count = 0;

	        if (items != null) {
	            for(Object o : items) {
	                if (count == position) {
	                    return o;
	                }

	                count++;
	                
	                int catcount = ((RewardCategory)o).rewards.size();
	                if(catcount != 0) {
		                if ((catcount + count) > position) {
		                    return ((RewardCategory)o).rewards.get(position - count);
		                }
		                count += catcount;
	                }
	            }
	        }

	        return null;
	    }
	    
	    /**
	     * Gets the reward category for position.
	     *
	     * @param position
	     *          The position in the list
	     * @return the category for position
	     */
	    public RewardCategory getCategoryForPosition(int position) {
	    	// count starts at -1, so after each category it equals the index of that category's
	    	// last row. With X:[A, C] and Y:[B], X ends at 2 and Y at 4, so position 3 or 4
	    	// returns Y. Header positions return their own category.
	    	int count = -1;
	    	if (items != null) {
	            for(Object o : items) {
	            	count++;
	            	count += ((RewardCategory)o).rewards.size();
	            	if(count >= position) return (RewardCategory)o;
	            }
	        }

	        return null;
	    	
	    }
	    
	    /**
	     * Get the position in the list.
	     *
	     * @param o
	     *          The object in question
	     * @return the postion of the object in the list
	     */
	    @Override
	    public int getPosition(Object o) {
	        // Categories are matched by identity and rewards through contains/indexOf. An object
	        // found in no category yields 0.
	        int count = 0;

	        if (items != null) {
	            for(Object p : items) {
	                if (p == o) {
	                    return count;
	                }

	                count++;
	                
	                if(((RewardCategory)p).rewards.size() > 0 && ((RewardCategory)p).rewards.contains((Reward)o)) {
	                	count += ((RewardCategory)p).rewards.indexOf((Reward)o);
	                	return count;
	                }
	            }
	        }
	        
	        return 0;
	    }
	    
	    /* (non-Javadoc)
     	 * @see android.widget.ArrayAdapter#getItemId(int)
     	 */
    	@Override
    	public long getItemId(int position) {
    		// Rows have no stable ids, so the position itself is the id.
    		return position;
    	}
    	
	    /**
	    * Returns the visibility of a list item.
	    * @param position The position of the item in the list
	    * @return True if the item is hidden, otherwise false
	    */
    	private boolean isHidden(int position) {
	        // Category header rows are never hidden; a reward row is hidden when its category is
	        // collapsed. With X collapsed holding [A, C], position 1 reaches count 3 > 1 and
	        // returns true, while position 3 matches Y's header and returns false.
	        int count = 0;

	        if (items != null) {
            	for(Object cat : items) {
            		if (count == position) {
	                    return false;
            		}
            		// Moves count to the header position of the next category.
            		count += ((RewardCategory)cat).rewards.size() + 1;
            		
	                if(count > position) {
	                    return ((RewardCategory)cat).collapsed;
	                }
            	}
	        }

	        return false;
	    }
    	
	    /* (non-Javadoc)
	     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {           
		    // convertView is never reused, so every call inflates a new row.
		    LayoutInflater vi = (LayoutInflater)Redeem.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View v;
            if(isHidden(position)) {
            	// Hidden rows still need a view; an empty GONE layout takes up no space.
            	v = vi.inflate(R.layout.empty, null);
		        v.setVisibility(View.GONE);
        	} else {
	    		v = View.inflate(new ContextThemeWrapper(Redeem.this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")), R.layout.contactrow, null);
	    		// An RGBA_8888 window format with dithering on the row background smooths the
	    		// themed background drawable.
	    		getWindow().setFormat(PixelFormat.RGBA_8888);
	            v.getBackground().setDither(true);
	            
		        final Object o = getItem(position);
		        
		        if (o != null) {
				    ImageView iv;
					ImageView infv;
					TextView tt;
					TextView bt;
		                
		            v.setVisibility(View.VISIBLE);
		            v.setTag(o);
		            
		            iv = (ImageView) v.findViewById(R.id.avatar);
		            tt = (TextView) v.findViewById(R.id.toptext);
		            bt = (TextView) v.findViewById(R.id.bottomtext);
		            infv = (ImageView) v.findViewById(R.id.viewprofile);
		
		        	// Header rows toggle their category's collapsed flag on tap, and the refresh
		        	// makes isHidden and this method re-evaluate every row.
		        	if(o.getClass().equals(RewardCategory.class)) {
		        		v.setBackgroundDrawable(Theme.getDrawableForTheme(app, "contactgroupbackground"));
		        		v.setOnClickListener(new View.OnClickListener() {
		                    public void onClick(View v) {
		                        ((RewardCategory)o).collapsed = !((RewardCategory)o).collapsed;
		                        refreshList();
		                    }
		                });
		                
		                if(bt != null) bt.setVisibility(View.GONE);
		                
		                if (iv != null) {	
		                    // A collapsed category shows the "list_less" drawable and an expanded
		                    // one shows "list_more".
		                    if(((RewardCategory)o).collapsed) {
		                        iv.setImageDrawable(Theme.getDrawableForTheme(app, "list_less"));
		                    } else {
			                    iv.setImageDrawable(Theme.getDrawableForTheme(app, "list_more"));
		                    }
		                    iv.setVisibility(View.VISIBLE);
		                }
		                if(infv != null) infv.setVisibility(View.GONE);	                        
		                if(tt != null) {
		                	tt.setText(((RewardCategory)o).name);
		                	tt.setTextColor(Theme.getColorForTheme(app, "listContactsHeaderText"));
		                }
		        	} else {
		        		//this is a child of a category, get the category to check collapsed status
		        		RewardCategory rc = getCategoryForPosition(position);
		        		if(rc.collapsed) {
		        			v = vi.inflate(R.layout.empty, null);
		        			v.setVisibility(View.GONE);
		        		} else {
		        			v.setVisibility(View.VISIBLE);
			                v.setBackgroundDrawable(Theme.getDrawableForTheme(app, "contactbackground"));
			                v.setOnClickListener(new View.OnClickListener() {
			                    public void onClick(View v) {			                    	
			                    	// The confirmation shows the reward's description and cost.
			                    	ThemedDialog alert = (ThemedDialog)Redeem.this.onCreateDialog(REDEEM);
			                        alert.setMessage(String.format(Redeem.this.getString(R.string.redeemDescription), ((Reward)o).description, ((Reward)o).credits));
			                        
			                        // The redeem button appears only when the balance covers the
			                        // cost: a 40-credit reward with a balance of 50 offers redeem,
			                        // while at 60 credits only a cancel-labelled button is shown.
			                        if(((Reward)o).credits <= iUserPoints) {
				                        alert.setPositiveButton(Redeem.this.getString(R.string.btnRedeemUserPointsRedeem), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) { 
				                        		// The product id is sent to the purchase request as
				                        		// a string.
				                        		purchaseProduct(String.valueOf(((Reward)o).productID));	            	
				    						}
				    					});
			                        	alert.setNegativeButton(Redeem.this.getString(R.string.dialogCancelButton), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
									        	dialog.dismiss();              	
				    						}
				    					});
			                        } else {
			                        	alert.setPositiveButton(Redeem.this.getString(R.string.dialogCancelButton), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
									        	dialog.dismiss();              	
				    						}
				    					});
			                        }
			                        alert.show();							
			                    }
			                });
			                
			                // INVISIBLE rather than GONE keeps the avatar's space, so reward text
			                // stays indented under the header text.
			                if(iv != null) iv.setVisibility(View.INVISIBLE);	                        
			                if(infv != null) infv.setVisibility(View.GONE);	                        
			                if(tt != null) tt.setText(((Reward)o).product);
			                // The second line shows the reward's cost formatted with the
			                // redeemPoints string.
			                if(bt != null) bt.setText(String.format(Redeem.this.getString(R.string.redeemPoints), ((Reward)o).credits));
		        		}
		        	}
		        }
        	}

	        return v;
	    }
	}
}
