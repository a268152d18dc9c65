/*
 * Shows one booking entry for viewing and editing: date, account, contra account, posting text,
 * revenue or expense, tax rate and reference numbers. An existing entry is loaded by its ID
 * through a loader and copied into the views, and then the contra account's data is loaded. That
 * data sets the tax base and the tax rates the spinner offers, and calculateTax derives the tax
 * shown from them. Accepted values live in view tags: a Date on the date field and an
 * account-number String on each account field. verifyEntry sets errors from those tags, and
 * saveEntry reads them. Saving and deleting run on background tasks and report back through
 * Callbacks, which the hosting activity must implement.
 */
package de.pelbebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.pelbebex.android.db.Account;
import de.pelbebex.android.db.ChartOfAccountsEntry;
import de.pelbebex.android.db.Constants;
import de.pelbebex.android.db.Constants.TaxBase;
import de.pelbebex.android.db.Constants.TaxRate;
import de.pelbebex.android.db.EarProvider;
import de.pelbebex.android.db.Entry;
import de.pelbebex.android.db.ExtendedAccount;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.springframework.util.StringUtils;

/**
 * A fragment representing a single Entry detail screen.
 */
public class EntryDetailFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		MenuItem.OnMenuItemClickListener {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";
	public static final String KEY_VALID_UNTIL = "valid_until";
	public static final String KEY_VALID_FROM = "valid_from";
	public static final String KEY_SHOW_INVISIBLE = "showInvisible";
	/**
	 * Loader arguments carry the entry date as milliseconds since the epoch (Long.toString of
	 * Date.getTime), and onCreateLoader splices it into SQL validity clauses.
	 */
	public static final String KEY_DATE = "date";
	public static final String KEY_FILTER = "filter";
	public static final String KEY_ACCOUNT_ID = "account_id";
	public static final String KEY_ACCOUNT_NO = "account_no";
	/**
	 * Loader IDs; each one selects a branch both in onCreateLoader and in onLoadFinished, so both
	 * switches must handle the same set.
	 */
	private static final int ENTRY_CURSOR = 0;
	private static final int ACCOUNT_CURSOR = 1;
	private static final int CONTRA_ACCOUNT_CURSOR = 2;
	private static final int CHART_OF_ACCOUNTS_CURSOR = 3;
	private static final int ALL_ACCOUNTS_CURSOR = 4;
	/**
	 * Item IDs added in onPrepareOptionsMenu and matched in onMenuItemClick.
	 */
	private static final int MENU_SAVE = 1, MENU_DELETE = 2;
	/**
	 * Bundle keys for state kept across recreation; onCreate reads them back before the fragment
	 * arguments.
	 */
	private static final String STATE_CURRENT_CONSTRAINT = "current_constraint";
	private static final String STATE_ENTRY_ID = "entry_id";
	private static final String STATE_IS_DIRTY = "is_dirty";
	/**
	 * Parses typed dates in verifyEntry and formats picked dates in onDateSet, so a picked date's
	 * text always parses back with the same pattern.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"dd.MM.yyyy");
	// Projection constants
	private static final String[] ACCOUNT_PROJECTION = { "_id",
			"account_number", "name", "keywords",
			"default_tax_rate", "default_column" };
	// Projection constants
	private static final String[] ACCOUNT_KEYWORD_PROJECTION = {
			"account._id",
			"account.account_number",
			"account.name",
			"account.keywords",
			"account.default_tax_rate",
			"account.default_column",
			"account.valid_from",
			"account.valid_until",
			"account.visiblity",
			"coa_entry.tax_base",
			"coa_entry.valid_tax_rates", };
	/**
	 * View references bound in onCreateView; they stay null until then, which is why hasErrors
	 * checks each one for null.
	 */
	private TextView mInvoiceNumberText;
	private TextView mExtractNumberText;
	private TextView mRevenueText;
	private TextView mExpenseText;
	private TextView mTaxText;
	private TextView mUstIdText;
	private Spinner mTaxRateSpinner;
	/**
	 * Starts with every TaxRate and is refilled by changeContraAccount with only the contra
	 * account's valid rates.
	 */
	private ArrayAdapter<TaxRate> mTaxRateAdapter;
	private EditText mDateText;
	/**
	 * Its tag holds the accepted account number as a String; a null tag means nothing was
	 * accepted, and verifyEntry then reports the account as missing.
	 */
	private AutoCompleteTextView mAccountText;
	private Button mAccountButton;
	private AutoCompleteTextView mContraAccountText;
	private Button mContraAccountButton;
	private TextView mPostingText;
	/**
	 * Shared by both autocomplete fields; its cursor comes from ACCOUNT_CURSOR, which its filter
	 * restarts as the user types.
	 */
	private SimpleCursorAdapter mAccountAdapter;
	/**
	 * Backs the list in SelectAccountDialogFragment and is filled by ALL_ACCOUNTS_CURSOR.
	 */
	private SimpleCursorAdapter mAllAccountsAdapter;
	/**
	 * Set when ENTRY_CURSOR delivers a row, or created on the first save; while it is non-null,
	 * changeContraAccount prefers its tax rate over the current selection.
	 */
	private Entry mEntry;
	/**
	 * Holds the host activity between onAttach and onDetach, and the no-op sDummyCallbacks
	 * otherwise, so save or delete results delivered after detaching reach nothing.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;
	private boolean isDirty;
	/**
	 * ID of the edited entry as text; it comes from the arguments or saved state and is set after
	 * an insert. Delete is only offered while it is non-empty and all digits.
	 */
	private String mEntryId;
	/**
	 * Last autocomplete constraint; getStyledText highlights it in suggestions, and the account
	 * dialog resets it so its list shows no highlight.
	 */
	private String mCurrentConstraint;
	/**
	 * When the date field gains focus the picker opens unless this is false. onResume clears it
	 * for an existing entry, so only the first focus gain after resuming skips the picker; every
	 * focus gain sets it back to true.
	 */
	private boolean isShowDatePicker = true;
	private Menu mMenu;
	/**
	 * Tax base of the current contra account; it stays null until one is known, and calculateTax
	 * then asks for a contra account.
	 */
	private TaxBase mTaxBase;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public EntryDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps the soft keyboard closed when the screen opens; the date field uses the picker
		// instead.
		super.onCreate(savedInstanceState);
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Saved state is read first so that a non-empty ID in the arguments wins over the saved
		// ID; an empty argument ID keeps the saved one.
		if (savedInstanceState != null) {
			mEntryId = savedInstanceState.getString(STATE_ENTRY_ID);
			mCurrentConstraint = savedInstanceState
					.getString(STATE_CURRENT_CONSTRAINT);
			isDirty = savedInstanceState.getBoolean(STATE_IS_DIRTY);
		}
		// An arguments bundle must be set on the fragment, even an empty one, since getArguments
		// is dereferenced without a check.
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			String itemId = getArguments().getString(ARG_ITEM_ID);
			if (!TextUtils.isEmpty(itemId)) {
				mEntryId = itemId;
			}
		}
		// Only an existing entry is loaded; onCreateLoader returns null for ENTRY_CURSOR unless
		// the bundle carries the ID. initLoader reuses a running loader after recreation instead
		// of querying again.
		if (mEntryId != null) {
			Bundle arguments = new Bundle();
			arguments.putString(ARG_ITEM_ID, mEntryId);
			getLoaderManager().initLoader(ENTRY_CURSOR, arguments, this);
		}
		// Without arguments the account loader returns all accounts, unfiltered, sorted by number,
		// and that fills the suggestion adapter before anything is typed.
		getLoaderManager().initLoader(ACCOUNT_CURSOR, null, this);

		// Needed so that onPrepareOptionsMenu runs and adds the save and delete items.
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(STATE_IS_DIRTY, isDirty);
		outState.putString(STATE_ENTRY_ID, mEntryId);
		outState.putString(STATE_CURRENT_CONSTRAINT, mCurrentConstraint);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mEntryId != null) {
			// Existing entries open with the date already filled, so the next focus gain on the
			// date field should not pop the picker.
			isShowDatePicker = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_entry_detail,
				container, false);

		mDateText = (EditText) rootView.findViewById(R.id.date);
		mAccountText = (AutoCompleteTextView) rootView.findViewById(R.id.account);
		mPostingText = (TextView) rootView.findViewById(R.id.postingText);
		mContraAccountText = (AutoCompleteTextView) rootView
				.findViewById(R.id.contraAccount);
		mTaxRateSpinner = (Spinner) rootView.findViewById(R.id.taxRate);
		mInvoiceNumberText = (TextView) rootView.findViewById(R.id.invoiceNumber);
		mExtractNumberText = (TextView) rootView.findViewById(R.id.extractNumber);
		mRevenueText = (TextView) rootView.findViewById(R.id.revenue);
		mExpenseText = (TextView) rootView.findViewById(R.id.expense);
		mTaxText = (TextView) rootView.findViewById(R.id.tax);
		mUstIdText = (TextView) rootView.findViewById(R.id.ustId);
		mAccountButton = (Button) rootView.findViewById(R.id.button_account);
		mContraAccountButton = (Button) rootView
				.findViewById(R.id.button_contraAccount);

		// A click always opens the picker, even when focus handling just skipped it.
		mDateText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePickerDialog();
			}
		});

		// Losing focus re-parses the typed date into the tag; gaining focus opens the picker,
		// except once after resuming an existing entry.
		mDateText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					verifyEntry(v);
				} else {
					if (isShowDatePicker) {
						showDatePickerDialog();
					}
					isShowDatePicker = true;
				}
			}
		});

		// Starts with no cursor; onLoadFinished swaps in the ALL_ACCOUNTS_CURSOR result. newView
		// and bindView fill the row texts themselves.
		mAllAccountsAdapter = new AccountCursorAdapter(getActivity(),
				R.layout.account_dropdown_item, null, new String[] {
						"account_number", "name",
						"keywords" }, new int[] {
						R.id.account_number, R.id.account_name }, 0);

		mAccountAdapter = new AccountCursorAdapter(getActivity(),
				R.layout.account_dropdown_item, null, new String[] {
						"account_number", "name",
						"keywords" }, new int[] {
						R.id.account_number, R.id.account_name }, 0);
		// Lets the dropdown span the full width so number, name and keywords fit.
		mAccountText.setDropDownWidth(LayoutParams.MATCH_PARENT);
		mAccountText.setAdapter(mAccountAdapter);
		// Accepts all-digit text, or text of the form "digits - anything" as a suggestion row may
		// show it, and reduces the field to the number. Example: "4400 - Rent" has " - " at index
		// 4, "4400" is all digits, so text and tag become "4400". "Rent" alone is rejected, and
		// fixText runs.
		mAccountText.setValidator(new AutoCompleteTextView.Validator() {

			@Override
			public boolean isValid(CharSequence text) {
				boolean isValid;

				if (TextUtils.isDigitsOnly(text)) {
					// The number is stored as the tag because verifyEntry and saveEntry read the
					// tag, not the text.
					mAccountText.setText(text.toString());
					mAccountText.setTag(text.toString());
					verifyEntry(mAccountText);
					isValid = true;
				} else if (TextUtils.indexOf(text, " - ") > -1) {
					int index = TextUtils.indexOf(text, " - ");
					isValid = TextUtils.isDigitsOnly(TextUtils.substring(text,
							0, index));
					if (isValid) {
						mAccountText.setText(TextUtils.substring(text, 0, index));
						mAccountText.setTag(TextUtils.substring(text, 0, index));
						verifyEntry(mAccountText);
					}
				} else {
					isValid = false;
				}

				return isValid;
			}

			@Override
			public CharSequence fixText(CharSequence invalidText) {

				Toast.makeText(getActivity(), getString(R.string.account_validator_msg),
						Toast.LENGTH_SHORT).show();
				// Clearing the tag makes verifyEntry report the account as missing and keeps
				// saveEntry from using a stale number.
				mAccountText.setTag(null);
				return null;
			}
		});
		mAccountText
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The item is the adapter's cursor moved to the picked row, so column
						// values are read straight from it.
						Cursor item = (Cursor) parent.getItemAtPosition(position);
						String accountNumber = item.getString(item
								.getColumnIndex("account_number"));

						mAccountText.setText(accountNumber);
						mAccountText.setTag(accountNumber);
					}
				});
		mAccountText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					verifyEntry(v);
				}
			}
		});

		// The "id" argument tells the dialog which field to fill; the target fragment lets it
		// reach this fragment's views and adapters, also after recreation.
		mAccountButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putInt("id", R.id.account);
				SelectAccountDialogFragment dialog = new SelectAccountDialogFragment();
				dialog.setArguments(args);
				dialog.setTargetFragment(EntryDetailFragment.this, 0);
				dialog.show(getFragmentManager(), null);
			}
		});

		mContraAccountButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putInt("id", R.id.contraAccount);
				SelectAccountDialogFragment dialog = new SelectAccountDialogFragment();
				dialog.setArguments(args);
				dialog.setTargetFragment(EntryDetailFragment.this, 0);
				dialog.show(getFragmentManager(), null);
			}
		});

		// Both fields share one adapter, so typing in either restarts the same account loader.
		mContraAccountText.setAdapter(mAccountAdapter);
		mContraAccountText
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Cursor item = (Cursor) parent.getItemAtPosition(position);
						String accountNumber = item.getString(item
								.getColumnIndex("account_number"));
						// The first character of default_tax_rate is looked up with
						// TaxRate.getTaxRate; a null or blank value leaves no default, and the
						// spinner keeps what changeContraAccount chose.
						String defaultTaxRateString = item.getString(item
								.getColumnIndex("default_tax_rate"));
						TaxRate defaultTaxRate = null;
						if (StringUtils.hasText(defaultTaxRateString)) {
							defaultTaxRate = TaxRate
									.getTaxRate(defaultTaxRateString.charAt(0));
						}

						mContraAccountText.setText(accountNumber);
						// The tag gets the same account number as the text.
						mContraAccountText.setTag(item.getString(item
								.getColumnIndex("account_number")));
						
						// The row's tax base and valid rates restrict the spinner before the
						// default rate is applied.
						ExtendedAccount extendedAccount = ExtendedAccount.fromCursor(item);
						changeContraAccount(extendedAccount.getTaxBase(), extendedAccount.getValidTaxRates());

						// This runs after changeContraAccount and so overrides its selection with
						// the account's default rate. getPosition returns -1 when the default is
						// null or not among the valid rates; changeContraAccount's selection stays.
						int pos = mTaxRateAdapter.getPosition(defaultTaxRate);
						if (pos >= 0) {
							mTaxRateSpinner.setSelection(pos);
						}
					}
				});

		mContraAccountText.setValidator(new AutoCompleteTextView.Validator() {

			@Override
			public boolean isValid(CharSequence text) {
				// Same acceptance as the account validator. Here the number is collected first and
				// applied in one place, so a rejected value leaves text and tag untouched until
				// fixText runs.
				boolean isValid = false;
				String accountNo = null;

				if (TextUtils.isDigitsOnly(text)) {
					isValid = true;
					accountNo = text.toString();
				} else if (TextUtils.indexOf(text, " - ") > -1) {
					int index = TextUtils.indexOf(text, " - ");
					isValid = TextUtils.isDigitsOnly(TextUtils.substring(text,
							0, index));
					if (isValid) {
						accountNo = TextUtils.substring(text, 0, index);
					}
				} else {
					isValid = false;
				}

				if (isValid) {
					mContraAccountText.setText(accountNo);
					mContraAccountText.setTag(accountNo);
					// As for the account: the focus listener checked the field before this tag was
					// set, so it is checked again, which also loads the chart-of-accounts range.
					verifyEntry(mContraAccountText);
				}

				return isValid;
			}

			@Override
			public CharSequence fixText(CharSequence invalidText) {

				Toast.makeText(getActivity(),
						getString(R.string.contra_account_validator_msg),
						Toast.LENGTH_SHORT).show();
				// With no tag, verifyEntry reports the contra account as missing and no
				// chart-of-accounts lookup starts.
				mContraAccountText.setTag(null);
				return null;
			}
		});

		mContraAccountText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					verifyEntry(v);
				}
			}
		});
		
		// The rates are copied into an ArrayList because the list from Arrays.asList has a fixed
		// size, and the clear and add calls in changeContraAccount would throw on it.
		mTaxRateAdapter = new ArrayAdapter<TaxRate>(getActivity(),
				android.R.layout.simple_spinner_item, new ArrayList<Constants.TaxRate>(
						Arrays.asList(TaxRate.values()))) {

			// Shows the rate's label instead of its toString text, both in the closed spinner and
			// in its dropdown.
			public View getView(int position, View convertView, ViewGroup parent) {
				TaxRate item = getItem(position);
				TextView view = (TextView) super.getView(position, convertView,
						parent);
				if (item != null)
					view.setText(item.getLabel());
				return view;
			}

			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				TaxRate item = getItem(position);
				TextView view = (TextView) super.getDropDownView(position,
						convertView, parent);
				if (item != null)
					view.setText(item.getLabel());
				return view;
			}

		};

		mTaxRateSpinner.setAdapter(mTaxRateAdapter);

		mTaxRateSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Any change of rate recomputes the displayed tax at once.
						calculateTax();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		
		// An entry holds revenue or expense, not both. Losing focus recomputes the tax and checks
		// the amounts; gaining focus while an expense is filled asks whether to clear it.
		mRevenueText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					calculateTax();
					verifyEntry(v);
				} else {
					if(!TextUtils.isEmpty(mExpenseText.getText())) {
						DialogFragment dialogFragment = new ClearExpensesDialogFragment();
						dialogFragment.setTargetFragment(EntryDetailFragment.this, 0);
						dialogFragment.show(getFragmentManager(), null);
					}
				}
			}
		});
		
		// Mirror of the revenue listener: gaining focus with revenue filled asks whether to clear
		// the revenue.
		mExpenseText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					calculateTax();
					verifyEntry(v);
				} else {
					if(!TextUtils.isEmpty(mRevenueText.getText())) {
						DialogFragment dialogFragment = new ClearRevenueDialogFragment();
						dialogFragment.setTargetFragment(EntryDetailFragment.this, 0);
						dialogFragment.show(getFragmentManager(), null);
					}
				}
			}
		});
		
		// Only emptiness is checked; any non-empty posting text is accepted.
		mPostingText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					verifyEntry(v);
				}
			}
		});

		return rootView;
	}
	
	/**
	 * Rebuilds the spinner for a new contra account. The current rate is read before clear removes
	 * it. The selection then prefers the entry's rate once an entry is loaded or saved, otherwise
	 * the previous selection, and falls back to position 0 when the preferred rate is not among
	 * the valid ones. Example: with no entry and rate A selected, A stays if the new list holds
	 * it. validTaxRates must not be null, since the for-each would throw.
	 */
	private void changeContraAccount(TaxBase taxBase, List<TaxRate> validTaxRates) {
		TaxRate currentTaxRate = (TaxRate) mTaxRateSpinner.getSelectedItem();
		mTaxBase = taxBase;
		mTaxRateAdapter.clear();
		
		for (TaxRate taxRate : validTaxRates) {
			mTaxRateAdapter.add(taxRate);
		}

		if (mEntry != null) {
			// keep the tax rate of the loaded entry
			int pos = mTaxRateAdapter.getPosition(mEntry.getTaxRate());
			if (pos >= 0) {
				mTaxRateSpinner.setSelection(pos);
			} else {
				mTaxRateSpinner.setSelection(0);
			}
		} else {
			// keep the currently selected tax rate
			int pos = mTaxRateAdapter.getPosition(currentTaxRate);
			if (pos >= 0) {
				mTaxRateSpinner.setSelection(pos);
			} else {
				mTaxRateSpinner.setSelection(0);
			}
		}
		// Recomputes right away so the tax text matches the new base and rate.
		calculateTax();
	}
	
	/**
	 * Chooses the tax text in steps: no base yields a prompt for a contra account, TaxBase.NULL
	 * yields the EAR message, TaxRate.NULL yields a zero currency amount, and otherwise the
	 * amounts are parsed and the tax is computed. Amounts are parsed with US symbols, "1,234.56"
	 * giving 1234.56, and the result is formatted as currency in the default locale.
	 */
	private void calculateTax() {
		if(mTaxBase != null) {
			if(mTaxBase != TaxBase.NULL) {
				TaxRate taxRate = (TaxRate) mTaxRateSpinner.getSelectedItem();
				if(TaxRate.NULL.equals(taxRate)) {
					mTaxText.setText(DecimalFormat.getCurrencyInstance().format(0));
				} else {
					BigDecimal revenue = null, expense = null;
					try {
						if(TextUtils.isEmpty(mRevenueText.getText())) {
							revenue = null;
						} else {
							// NumberFormat.parse reads a leading number and ignores what follows,
							// so "12abc" yields 12; only text with no leading number throws. The
							// value passes through a double before becoming a BigDecimal.
							revenue = BigDecimal.valueOf(DecimalFormat.getInstance(Locale.US).parse(mRevenueText.getText().toString().trim()).doubleValue());
						}
					} catch (ParseException e) {
						// if, input contains wrong chars. can be ignored, will trigger calculation if expense contains valid input
					}
					try {
						if(TextUtils.isEmpty(mExpenseText.getText())) {
							expense = null;
						} else {
							expense = BigDecimal.valueOf(DecimalFormat.getInstance(Locale.US).parse(mExpenseText.getText().toString().trim()).doubleValue());
						}
					} catch (ParseException e) {
						// if, input contains wrong chars. can be ignored, will trigger calculation if revenue contains valid input
					}
					
					if(revenue == null && expense == null) {
						mTaxText.setText(R.string.tax_calculation_input_amount);
					} else {
						BigDecimal tax = null;
						if(revenue != null) {
							// Net base: tax equals amount times rate, for example 100 at a rate of
							// 0.19 gives 19.
							if(mTaxBase == TaxBase.Netto) {
								tax = revenue.multiply(taxRate.getTaxRate());
							} else {
								// Gross base: tax equals amount minus amount divided by (1 +
								// rate), the division rounded half-up to two places. Example: 119
								// at 0.19 gives 119 − 100.00 = 19.00.
								tax = revenue.subtract(revenue.divide(taxRate.getTaxRate().add(BigDecimal.ONE), 2, RoundingMode.HALF_UP));
							}
						}
						
						// Computed after revenue, so when both amounts parse, the expense's tax is
						// the one displayed.
						if(expense != null) {
							if(mTaxBase == TaxBase.Netto) {
								tax = expense.multiply(taxRate.getTaxRate());
							} else {
								tax = expense.subtract(expense.divide(taxRate.getTaxRate().add(BigDecimal.ONE), 2, RoundingMode.HALF_UP));
							}
						}
						mTaxText.setText(DecimalFormat.getCurrencyInstance().format(tax));
					}
				}				
			} else {
				mTaxText.setText(R.string.tax_calculation_in_ear);
			}
		} else {
			mTaxText.setText(R.string.tax_calculation_select_contra_account);
		}
	}


	/**
	 * Lets verifyEntries start from a clean state, so errors set earlier by focus listeners do not
	 * linger on fields that are now valid.
	 */
	private void clearErrors() {
		mDateText.setError(null);
		mAccountText.setError(null);
		mContraAccountText.setError(null);
		mPostingText.setError(null);
		mExpenseText.setError(null);
		mRevenueText.setError(null);
	}

	/**
	 * The cross-field check runs last because the per-field account checks clear errors on valid
	 * numbers and would otherwise wipe its same-account error.
	 */
	private void verifyEntries() {
		clearErrors();
		verifyEntry(mDateText);
		verifyEntry(mAccountText);
		verifyEntry(mContraAccountText);
		verifyEntry(mPostingText);
		verifyEntry(mExpenseText);
		verifyEntry(mRevenueText);
		verifyEntry();
	}

	/**
	 * Checks one field by its view ID and sets or clears its error; the date branch also stores
	 * the parsed Date as the tag that saveEntry and the loaders read.
	 */
	private void verifyEntry(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.date: {
				TextView dateTextView = (TextView) view;
				String dateString = dateTextView.getText().toString();

				try {
					// DateFormat.parse accepts a leading match, so text after a valid "dd.MM.yyyy"
					// prefix does not cause an error.
					Date date = DATE_FORMAT.parse(dateString);
					dateTextView.setTag(date);
					dateTextView.setError(null);
					break;
				} catch (ParseException e) {
					dateTextView.setError(getString(R.string.error_date));
					dateTextView.setTag(null);
					break;
				}
			}
			case R.id.account: {
				AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) view;
				if (autoCompleteTextView.getTag() != null) {
					int number;
					try {
						number = Integer.parseInt(autoCompleteTextView.getTag()
								.toString());
					} catch (NumberFormatException e) {
						// too many digits, reported as out of range
						number = 0;
					}
					// Accepted numbers run from 1 to 99999; "0" and "100000" both get the range
					// error.
					if (number > 0 && number <= 99999) {
						autoCompleteTextView.setError(null);
					} else {
						autoCompleteTextView
								.setError(getString(R.string.error_account_range));
					}
				} else {
					autoCompleteTextView.setError(getString(R.string.error_account));
				}
				break;
			}
			case R.id.postingText: {
				TextView postingTextTextView = (TextView) view;
				if (!TextUtils.isEmpty(postingTextTextView.getText())) {
					postingTextTextView.setError(null);
				} else {
					postingTextTextView
							.setError(getString(R.string.error_posting_text));
				}
				break;
			}
			case R.id.contraAccount: {
				AutoCompleteTextView contraAccountTextView = (AutoCompleteTextView) view;
				if (contraAccountTextView.getTag() != null) {
					int number;
					try {
						number = Integer.parseInt(contraAccountTextView.getTag()
								.toString());
					} catch (NumberFormatException e) {
						// too many digits, reported as out of range
						number = 0;
					}
					if (number > 0 && number <= 99999) {
						contraAccountTextView.setError(null);
						// A valid contra account starts the chart-of-accounts lookup, which sets
						// tax base and rates through changeContraAccount. These arguments have no
						// date, so no validity range is applied.
						Bundle args = new Bundle();
						args.putString(KEY_ACCOUNT_NO, (String) contraAccountTextView.getTag());
						getLoaderManager().restartLoader(CHART_OF_ACCOUNTS_CURSOR, args, this);
					} else {
						contraAccountTextView
								.setError(getString(R.string.error_account_range));
					}
				} else {
					contraAccountTextView.setError(getString(R.string.error_contra_account));
				}
				break;
			}
			// One filled amount is enough and clears the errors on both fields. Example: with both
			// empty, revenue losing focus marks revenue and, through the next case, expense too.
			case R.id.revenue:
				if(TextUtils.isEmpty(mRevenueText.getText()) && TextUtils.isEmpty(mExpenseText.getText())) {
					mRevenueText.setError(getString(R.string.error_amount));
				} else {
					mRevenueText.setError(null);
					mExpenseText.setError(null);
				}
				// fall through: the expense field is checked as well
			case R.id.expense:
				if(TextUtils.isEmpty(mRevenueText.getText()) && TextUtils.isEmpty(mExpenseText.getText())) {
					mExpenseText.setError(getString(R.string.error_amount));
				} else {
					mRevenueText.setError(null);
					mExpenseText.setError(null);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The host activity must implement Callbacks; any other host fails here, at attach time.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	/**
	 * Copies the loaded entry into the views. Tags are set along with the texts so the fields
	 * count as accepted without any typing. The date text uses the same day.month.year pattern as
	 * DATE_FORMAT, so verifyEntry can parse it back.
	 */
	private void updateViews() {
		if (mEntry != null) {
			TaxRate taxRate = mEntry.getTaxRate();
			if (taxRate != null) {
				// Runs before the contra account's rates arrive, so the spinner still holds every
				// rate; changeContraAccount later keeps this rate when it is valid.
				int pos = mTaxRateAdapter.getPosition(taxRate);
				mTaxRateSpinner.setSelection(pos);
			}

			mAccountText.setTag(mEntry.getAccount());
			mAccountText.setText(mEntry.getAccount());

			mContraAccountText.setTag(mEntry.getContraAccount());
			mContraAccountText.setText(mEntry.getContraAccount());

			mPostingText.setText(mEntry.getPostingText());

			mDateText.setTag(mEntry.getDate());
			mDateText.setText(String.format("%1$td.%1$tm.%1$tY", mEntry.getDate()));

			// "%1$ ,.2f" in US style gives a leading space for positive values, commas for
			// grouping and two decimals, so 1234.5 becomes " 1,234.50"; calculateTax and saveEntry
			// trim and parse it back to 1234.5.
			String expense = mEntry.getExpense() == null ? null : String.format(
					Locale.US, "%1$ ,.2f", mEntry.getExpense());
			mExpenseText.setText(expense);

			String revenue = mEntry.getRevenue() == null ? null : String.format(
					Locale.US, "%1$ ,.2f", mEntry.getRevenue());
			mRevenueText.setText(revenue);

			mExtractNumberText.setText(mEntry.getExtractNumber());
			mInvoiceNumberText.setText(mEntry.getInvoiceNumber());
			mUstIdText.setText(mEntry.getUstId());
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arguments) {
		switch (id) {
		// A single entry is addressed by appending its ID to the base URI; all columns are loaded.
		case ENTRY_CURSOR:
			if (arguments != null && arguments.containsKey(ARG_ITEM_ID)) {
				String entryId = arguments.getString(ARG_ITEM_ID);
				Uri entryUri = Uri.withAppendedPath(Entry.CONTENT_ID_URI_BASE,
						entryId);
				return new CursorLoader(getActivity(), entryUri, null, null, null,
						null);
			} else {
				return null;
			}
		// Without a filter this loads every account. Digits-only filters match anywhere in the
		// number, so "44" finds "4400" and "1440". Other text searches names and keywords through
		// the keyword-search URI.
		case ACCOUNT_CURSOR:
			String selection = null;
			String[] selectionArgs = null;
			String sortOrder = null;
			Uri data = Account.CONTENT_URI;
			String[] projection = ACCOUNT_KEYWORD_PROJECTION;
			if (arguments != null && arguments.containsKey(KEY_FILTER)) {
				String filter = arguments.getString(KEY_FILTER);
				String date = arguments.getString(KEY_DATE);
				if (TextUtils.isDigitsOnly(filter)) {
					data = Account.CONTENT_URI;
					selection = "account_number like ?";
					selectionArgs = new String[] { "%" + filter + "%" };
				} else {
					data = EarProvider.KEYWORD_SEARCH_CONTENT_URI;
					selection = "(name like ? or keyword like ?)";
					selectionArgs = new String[] { "%" + filter + "%", "%" + filter + "%" };
					projection = ACCOUNT_KEYWORD_PROJECTION;
				}
				// The date test treats a null valid_from or valid_until as open: IFNULL
				// substitutes the date itself, so that bound always passes.
				if (date != null) {
					selection += " AND IFNULL(account.valid_from," + date + ")<=" + date
							+ " AND IFNULL(account.valid_until," + date + ")>=" + date;
				}
			}
			// Left-pads numbers to ten characters so that text order equals numeric order: "900"
			// becomes "0000000900" and sorts before "0000004400".
			sortOrder = "substr('0000000000' || account.account_number, -10, 10) ASC";
			return new CursorLoader(getActivity(), data, projection, selection,
					selectionArgs, sortOrder);
		// Looks up one account with its chart-of-accounts data, by number (optionally valid on a
		// date) or by row ID; onLoadFinished only uses the first row.
		case CONTRA_ACCOUNT_CURSOR:
			if (arguments != null && arguments.containsKey(KEY_ACCOUNT_NO)) {
				String accountNo = arguments.getString(KEY_ACCOUNT_NO);
				String date = null;
				if (arguments.containsKey(KEY_DATE)) {
					date = arguments.getString(KEY_DATE);
				}

				String where = "account.account_number=?";
				
				if(date != null) {
					where += " AND IFNULL(account.valid_from," + date + ")<=" + date
							+ " AND IFNULL(account.valid_until," + date + ")>=" + date;
				}
				return new CursorLoader(getActivity(), EarProvider.KEYWORD_SEARCH_CONTENT_URI, null, where,
						new String[] { accountNo }, null);
			} else if (arguments.containsKey(KEY_ACCOUNT_ID)) {
				String accountId = arguments.getString(KEY_ACCOUNT_ID);
				String where = "account._id=?";
				return new CursorLoader(getActivity(), EarProvider.KEYWORD_SEARCH_CONTENT_URI, null,
						where, new String[] { accountId }, null);
			}
			return null;
		case CHART_OF_ACCOUNTS_CURSOR:
			if(arguments != null && arguments.containsKey(KEY_ACCOUNT_NO)) {
				String accountNo = arguments.getString(KEY_ACCOUNT_NO);
				String date = null;
				if (arguments.containsKey(KEY_DATE)) {
					date = arguments.getString(KEY_DATE);
				}
				// Finds the chart entry whose number range holds the account, comparing
				// five-character zero-padded strings. Unpadded, "1000" would sort below "999";
				// padded, "01000" lies above "00999", so a range from 100 to 999 excludes it.
				String where = "substr('00000' || '" + accountNo + "', -5, 5) BETWEEN substr('00000' || coa_entry.start_account_number, -5, 5) AND substr('00000' || coa_entry.end_account_number, -5, 5)";
				if(date != null) {
					where += " AND IFNULL(coa_entry.valid_from," + date + ")<=" + date
							+ " AND IFNULL(coa_entry.valid_until," + date + ")>=" + date;
				}
				
				return new CursorLoader(getActivity(), ChartOfAccountsEntry.CONTENT_URI, null, where, null, null);
			}
			return null;
		// Feeds the selection dialog: only visible accounts unless asked otherwise, optionally
		// restricted to a date, in numeric order.
		case ALL_ACCOUNTS_CURSOR:
			String where = null;
			boolean showInvisible = false;
			
			if(arguments != null) {
				showInvisible = arguments.getBoolean(KEY_SHOW_INVISIBLE);
			}
			
			if(!showInvisible) {
				where = "account.visiblity='1'";
			}
			
			if(arguments != null && arguments.getString(KEY_DATE) != null) {
				String date = arguments.getString(KEY_DATE);
				// The date clause is joined with AND when the visibility clause exists and stands
				// alone otherwise.
				if(where != null) {
					where += " AND ";
				} else {
					where = "";
				}
				
				where += "IFNULL(account.valid_from," + date + ")<=" + date
						+ " AND IFNULL(account.valid_until," + date + ")>=" + date;
			}
			
			return new CursorLoader(getActivity(), Account.CONTENT_URI, null, where, null,
					"substr('0000000000' || account.account_number, -10, 10) ASC");
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case ENTRY_CURSOR:
			if (data != null && data.moveToFirst()) {
				// Each result replaces the entry shown; views are filled before the contra lookups
				// start.
				mEntry = Entry.fromCursor(data);
				isDirty = true;
				updateViews();
				Bundle arguments = new Bundle();
				arguments.putString(KEY_ACCOUNT_NO, mEntry.getContraAccount());
				arguments.putString(
						KEY_DATE,
						mEntry.getDate() != null ? Long.toString(mEntry.getDate()
								.getTime()) : null);
				// Both lookups end in changeContraAccount, so whichever finishes last sets the tax
				// base and rates.
				getLoaderManager().restartLoader(CONTRA_ACCOUNT_CURSOR, arguments, this);
				getLoaderManager().restartLoader(CHART_OF_ACCOUNTS_CURSOR, arguments, this);
			}
			break;
		case ACCOUNT_CURSOR:
			// swapCursor does not close the old cursor; the loader owns and closes it.
			mAccountAdapter.swapCursor(data);
			break;
		case CONTRA_ACCOUNT_CURSOR:
			// An empty result leaves the tax base and rates unchanged.
			if (data != null && data.moveToFirst()) {
				ExtendedAccount extendedAccount = ExtendedAccount.fromCursor(data);
				changeContraAccount(extendedAccount.getTaxBase(), extendedAccount.getValidTaxRates());
			}
			break;
		case CHART_OF_ACCOUNTS_CURSOR:
			if(data != null && data.moveToFirst()) {
				ChartOfAccountsEntry chartOfAccountsEntry = ChartOfAccountsEntry.fromCursor(data);
				changeContraAccount(chartOfAccountsEntry.getTaxBase(), chartOfAccountsEntry.getValidTaxRates());
			}
			break;
		case ALL_ACCOUNTS_CURSOR:
			mAllAccountsAdapter.swapCursor(data);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The picker always opens at today's date, whatever the field holds.
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		/**
		 * The date is written in the field's format "dd.MM.yyyy" and then checked.
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			Calendar c = Calendar.getInstance();
			// The picker's month is zero-based like Calendar's, so it is passed through unchanged;
			// the time of day from getInstance is lost when formatting.
			c.set(year, month, day);
			EntryDetailFragment fragment = (EntryDetailFragment) getTargetFragment();
			fragment.mDateText.setText(DATE_FORMAT.format(c.getTime()));
			fragment.verifyEntry(fragment.mDateText);
		}
	}

	/**
	 * Non-static so its filter and highlighting can reach the fragment's fields, loader manager
	 * and current constraint.
	 */
	private class AccountCursorAdapter extends SimpleCursorAdapter {

		public AccountCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		@Override
		public Filter getFilter() {
			return new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// This runs on the filter's worker thread, so nothing is done here.
					return null;
				}

				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// Filtering is done by restarting the account loader, here on the main
					// thread. The adapter gets its results through onLoadFinished.
					if (constraint != null) {
						Bundle arguments = new Bundle();
						mCurrentConstraint = constraint.toString();
						arguments.putString(KEY_FILTER, constraint.toString());
						// A date is only sent when the date field holds a parsed date; suggestions
						// are then limited to accounts valid on that day.
						if (mDateText.getTag() != null) {
							arguments.putString(
									KEY_DATE,
									Long.toString(((Date) mDateText.getTag())
											.getTime()));
						}
						getLoaderManager().restartLoader(ACCOUNT_CURSOR, arguments,
								EntryDetailFragment.this);
					}
				}

			};
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.account_dropdown_item, parent, false);

			TextView accountNumber = (TextView) view
					.findViewById(R.id.account_number);
			TextView accountName = (TextView) view.findViewById(R.id.account_name);
			TextView accountKeywords = (TextView) view
					.findViewById(R.id.account_keywords);

			// newView fills the row texts too, so a newly inflated row shows its data.
			accountNumber.setText(getStyledText(cursor.getString(cursor
					.getColumnIndex("account_number"))));
			accountName.setText(getStyledText(cursor.getString(cursor
					.getColumnIndex("name"))));
			accountKeywords.setText(getStyledText(cursor.getString(cursor
					.getColumnIndex("keywords"))));

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView accountNumber = (TextView) view
					.findViewById(R.id.account_number);
			TextView accountName = (TextView) view.findViewById(R.id.account_name);
			TextView accountKeywords = (TextView) view
					.findViewById(R.id.account_keywords);

			// Re-fills the texts of a reused row, so it never keeps an earlier row's values.
			accountNumber.setText(getStyledText(cursor.getString(cursor
					.getColumnIndex("account_number"))));
			accountName.setText(getStyledText(cursor.getString(cursor
					.getColumnIndex("name"))));
			accountKeywords.setText(getStyledText(cursor.getString(cursor
					.getColumnIndex("keywords"))));
		}

		/**
		 * Highlights the first case-insensitive match of the current constraint in magenta.
		 * Example: constraint "rent" in "Office Rent" matches at index 7 and colours characters 7
		 * to 11. Without a match, or with either text blank, the plain string is returned.
		 */
		private CharSequence getStyledText(String string) {
			CharSequence styledText = string;
			if (StringUtils.hasText(mCurrentConstraint) && StringUtils.hasText(string)) {
				int index = string.toLowerCase().indexOf(
						mCurrentConstraint.toLowerCase());
				if (index > -1) {
					styledText = new SpannableString(string);
					((SpannableString) styledText).setSpan(
							new ForegroundColorSpan(Color.MAGENTA), index, index
									+ mCurrentConstraint.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

			}

			return styledText;
		}

		@Override
		public CharSequence convertToString(Cursor cursor) {
			// The text placed in the field after a pick is the account number alone, which both
			// validators accept as all digits.
			return cursor.getString(cursor
					.getColumnIndex("account_number"));
		}

	}

	/**
	 * Lists all accounts valid on the entry date and writes the chosen number into the field named
	 * by the "id" argument.
	 */
	public static class SelectAccountDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final int viewId = getArguments().getInt("id");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.dialog_select_account_title);
			// The entry screen that opened the dialog, also after the screen was recreated.
			final EntryDetailFragment fragment = (EntryDetailFragment) getTargetFragment();

			// Resetting the constraint removes highlighting, since this list is not the result of
			// a search.
			fragment.mCurrentConstraint = null;
			Bundle arguments = new Bundle();
			arguments.putBoolean(KEY_SHOW_INVISIBLE, false);
			if (fragment.mDateText.getTag() != null) {
				String date = Long.toString(((Date) fragment.mDateText.getTag()).getTime());
				arguments.putString(KEY_DATE, date);
			}
			// The shared adapter is empty or stale until this loader delivers; onLoadFinished
			// swaps in the new cursor and the open list updates.
			fragment.getLoaderManager().restartLoader(ALL_ACCOUNTS_CURSOR, arguments, fragment);

			builder.setAdapter(fragment.mAllAccountsAdapter, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The adapter item is its cursor moved to the clicked row.
					Cursor cursor = (Cursor) fragment.mAllAccountsAdapter.getItem(which);

					String accountNumber = cursor.getString(cursor
							.getColumnIndex("account_number"));

					if (viewId == R.id.account) {
						fragment.mAccountText.setText(accountNumber);
						fragment.mAccountText.setTag(accountNumber);
						fragment.verifyEntry(fragment.mAccountText);
						// Requesting focus means a later focus loss runs the account field's focus
						// check again.
						fragment.mAccountText.requestFocus();
					} else if (viewId == R.id.contraAccount) {
						String defaultTaxRateString = cursor.getString(cursor
								.getColumnIndex("default_tax_rate"));
						TaxRate defaultTaxRate = null;
						if (StringUtils.hasText(defaultTaxRateString)) {
							defaultTaxRate = TaxRate
									.getTaxRate(defaultTaxRateString.charAt(0));
						}
						
						fragment.mContraAccountText.setText(accountNumber);
						fragment.mContraAccountText.setTag(accountNumber);
						
						// Same steps as picking from the contra dropdown: the account's valid
						// rates first, then its default rate if the list contains it.
						ExtendedAccount extendedAccount = ExtendedAccount.fromCursor(cursor);
						fragment.changeContraAccount(extendedAccount.getTaxBase(), extendedAccount.getValidTaxRates());
						
						int pos = fragment.mTaxRateAdapter.getPosition(defaultTaxRate);
						if (pos >= 0) {
							fragment.mTaxRateSpinner.setSelection(pos);
						}
					}
				}
			});

			return builder.create();
		}

	}

	public static class DeleteEntryDialogFragment extends DialogFragment {

		public DeleteEntryDialogFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.dialog_delete_entry_msg)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								// Deletion runs in the target fragment, which owns the entry ID
								// and the callbacks.
								public void onClick(DialogInterface dialog, int id) {
									((EntryDetailFragment) getTargetFragment()).deleteEntry();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}
	
	/**
	 * Shown when the expense field gains focus while revenue is filled. Yes empties revenue;
	 * cancel moves focus back to the revenue field.
	 */
	public static class ClearRevenueDialogFragment extends DialogFragment {

		public ClearRevenueDialogFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.dialog_clear_revenue_msg)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									((EntryDetailFragment) getTargetFragment()).mRevenueText.setText(null);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									((EntryDetailFragment) getTargetFragment()).mRevenueText.requestFocus();
								}
							});
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}
	
	/**
	 * Counterpart for expenses: yes empties the expense, and cancel moves focus back to the
	 * expense field.
	 */
	public static class ClearExpensesDialogFragment extends DialogFragment {

		public ClearExpensesDialogFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.dialog_clear_expense_msg)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									((EntryDetailFragment) getTargetFragment()).mExpenseText.setText(null);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									((EntryDetailFragment) getTargetFragment()).mExpenseText.requestFocus();
								}
							});
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept as a field; the items themselves are built in onPrepareOptionsMenu.
		mMenu = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The menu is rebuilt each time it is prepared, so the save state and the delete item
		// follow the current errors and entry ID.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.entry, menu);

		MenuItem savemenuItem = menu.add(Menu.NONE, MENU_SAVE, Menu.NONE,
				R.string.menu_save)
				.setIcon(android.R.drawable.ic_menu_save)
				.setOnMenuItemClickListener(this);
		savemenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Save is disabled while date, posting text, account or contra account shows an error.
		savemenuItem.setEnabled(!hasErrors());

		// Delete appears only for an entry with a numeric ID, so not before a new entry has been
		// saved.
		if (!TextUtils.isEmpty(mEntryId) && TextUtils.isDigitsOnly(mEntryId)) {
			MenuItem deletemenuItem = menu
					.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.menu_delete)
					.setIcon(android.R.drawable.ic_menu_delete)
					.setOnMenuItemClickListener(this);
			deletemenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	public void showDatePickerDialog() {
		DialogFragment newFragment = new DatePickerFragment();
		// The target fragment lets onDateSet write into this fragment's date field.
		newFragment.setTargetFragment(this, 0);
		newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
	}

	private void showDeleteDialog() {
		DialogFragment newFragment = new DeleteEntryDialogFragment();
		newFragment.setTargetFragment(this, 0);
		newFragment.show(getActivity().getSupportFragmentManager(),
				"deleteEntryDialog");
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SAVE:
			saveEntry();
			break;
		case MENU_DELETE:
			showDeleteDialog();
			break;
		}
		// After handling save or delete, the item goes on to the activity, and its result is
		// returned.
		return getSherlockActivity().onOptionsItemSelected(item);
	}

	private void deleteEntry() {
		// The same numeric-ID condition as the menu item, so no delete is sent without a stored
		// entry.
		if (!TextUtils.isEmpty(mEntryId) && TextUtils.isDigitsOnly(mEntryId)) {
			AsyncTask<String, Void, Boolean> asyncTask = new AsyncTask<String, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(String... args) {
					Uri entryUri = Uri.withAppendedPath(Entry.CONTENT_ID_URI_BASE,
							args[0]);
					int rowsDeleted = getActivity().getContentResolver().delete(
							entryUri, null, null);

					// Success means exactly one row was removed; zero or several count as failure.
					return rowsDeleted == 1;
				}

				@Override
				protected void onPostExecute(Boolean isSuccess) {
					if (isSuccess != null && isSuccess) {
						Toast.makeText(getActivity(),
								getString(R.string.entry_delete_success_msg),
								Toast.LENGTH_SHORT).show();
						// The host gets the deleted ID, for example to refresh a list or leave
						// this screen.
						mCallbacks.onItemDeleted(mEntryId);
					} else {
						Toast.makeText(getActivity(),
								getString(R.string.entry_delete_error_msg),
								Toast.LENGTH_SHORT).show();
					}
				}

			};
			asyncTask.execute(mEntryId);
		}
	}

	/**
	 * Account and contra account must differ. Tags are compared with equals, so "4400" and "4400"
	 * clash. Errors are only set here; the per-field checks clear them.
	 */
	private void verifyEntry() {
		if (mAccountText.getTag() != null && mContraAccountText.getTag() != null) {
			if (mAccountText.getTag().equals(mContraAccountText.getTag())) {
				mAccountText.setError(getString(R.string.error_same_account));
				mContraAccountText.setError(getString(R.string.error_same_account));
			}
		}
	}

	private boolean hasErrors() {
		// Java's && binds tighter than ||, so each null check guards only the getError call beside
		// it. Amount errors are not among these four fields.
		boolean hasErrors = mDateText != null && !TextUtils.isEmpty(mDateText.getError())
				|| mPostingText != null
				&& !TextUtils.isEmpty(mPostingText.getError())
				|| mAccountText != null
				&& !TextUtils.isEmpty(mAccountText.getError())
				|| mContraAccountText != null
				&& !TextUtils.isEmpty(mContraAccountText.getError());

		return hasErrors;
	}

	private void saveEntry() {
		// Every field is checked again, as focus listeners may not have run for fields never
		// touched.
		verifyEntries();

		if (hasErrors()) {
			Toast.makeText(getActivity(),
					getString(R.string.entry_verification_error_msg), Toast.LENGTH_LONG)
					.show();
		} else {
			// A new Entry has no ID yet, which sends it down the insert path below.
			if (mEntry == null) {
				mEntry = new Entry();
			}

			TaxRate taxRate = (TaxRate) mTaxRateSpinner.getSelectedItem();
			mEntry.setTaxRate(taxRate);

			// Account, contra account and date come from tags, the values the validators accepted,
			// not the raw texts.
			String account = (String) mAccountText.getTag();
			mEntry.setAccount(account);

			String contraAccount = (String) mContraAccountText.getTag();
			mEntry.setContraAccount(contraAccount);

			String postingText = TextUtils.isEmpty(mPostingText.getText()) ? null
					: mPostingText.getText().toString();
			mEntry.setPostingText(postingText);

			Date date = (Date) mDateText.getTag();
			mEntry.setDate(date);

			BigDecimal expense = null;
			try {
				expense = TextUtils.isEmpty(mExpenseText.getText()) ? null : BigDecimal.valueOf(
						DecimalFormat.getInstance(Locale.US).parse(mExpenseText.getText().toString().trim()).doubleValue());
			} catch (ParseException e) {
				// input with invalid characters is ignored
			}
			mEntry.setExpense(expense);
			
			BigDecimal revenue = null;
			try {
				revenue = TextUtils.isEmpty(mRevenueText.getText()) ? null : BigDecimal.valueOf(
						DecimalFormat.getInstance(Locale.US).parse(mRevenueText.getText().toString().trim()).doubleValue());
			} catch (ParseException e) {
				// input with invalid characters is ignored
			}
			mEntry.setRevenue(revenue);

			String extractNumber = TextUtils.isEmpty(mExtractNumberText.getText()) ? null
					: mExtractNumberText.getText().toString();
			mEntry.setExtractNumber(extractNumber);

			// The info field is always cleared on save.
			mEntry.setInfo(null);

			String invoiceNumber = TextUtils.isEmpty(mInvoiceNumberText.getText()) ? null
					: mInvoiceNumberText.getText().toString();
			mEntry.setInvoiceNumber(invoiceNumber);

			String ustId = TextUtils.isEmpty(mUstIdText.getText()) ? null
					: mUstIdText.getText().toString();
			mEntry.setUstId(ustId);

			AsyncTask<Entry, Void, Boolean> asyncTask = new AsyncTask<Entry, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Entry... params) {

					Boolean isSuccess = false;
					Entry entry = params[0];
					ContentValues contentValues = entry.getContentValues();

					// A positive ID means a stored row, updated by _id both in the URI and in the
					// selection; success needs exactly one updated row.
					if (entry.getId() > 0) {
						String where = "_id=?";
						String[] selectionArgs = new String[] { Long.toString(entry
								.getId()) };

						int rowsUpdated = getActivity().getContentResolver().update(
								Uri.withAppendedPath(Entry.CONTENT_ID_URI_BASE,
										Long.toString(entry.getId())), contentValues,
								where, selectionArgs);
						isSuccess = rowsUpdated == 1;
					} else {
						Uri insertUri = getActivity().getContentResolver().insert(
								Entry.CONTENT_URI, contentValues);
						// The new ID is the insert URI's last path segment, for example "42". It
						// becomes both mEntryId and the entry's ID, so the next save updates that
						// row instead of inserting again.
						String entryId = insertUri.getLastPathSegment();
						if (Long.parseLong(entryId) > -1) {
							mEntryId = entryId;
							entry.setId(Long.parseLong(entryId));
							isSuccess = true;
						}
					}

					return isSuccess;
				}

				@Override
				protected void onPostExecute(Boolean isSuccess) {
					if (isSuccess != null && isSuccess) {
						Toast.makeText(getActivity(),
								getString(R.string.entry_save_success_msg),
								Toast.LENGTH_SHORT).show();
						// The host gets the saved ID, including a newly assigned one.
						mCallbacks.onItemSaved(mEntryId);
					} else {
						Toast.makeText(getActivity(),
								getString(R.string.entry_save_error_msg),
								Toast.LENGTH_SHORT).show();
					}
				}

			};
			asyncTask.execute(mEntry);
		}
	}

	/**
	 * Implemented by the host activity, which is told of saved and deleted entries by their IDs as
	 * text.
	 */
	public static interface Callbacks {

		public void onItemSaved(String id);

		public void onItemDeleted(String id);
	}

	/**
	 * Stands in while no activity is attached, so callbacks can be called without a null check.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSaved(String id) {
		}

		@Override
		public void onItemDeleted(String id) {
		}
	};
}
