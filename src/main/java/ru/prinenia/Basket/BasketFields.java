/*
 * Holds the editable state of one order form. Its parts are a fixed set of root fields, the
 * account's order, client and shipping address fields, the product variant lines and the
 * discounts. getOrderLL inflates the form and places known fields into a customer block and a
 * delivery block by system name. Fields with an empty system name, and obligatory fields not
 * placed there, go into an additional block. When built with an OrderItem, the first successful
 * getOrderLL copies that order into the fields and records its id. That id turns genJSONText into
 * an update and drops the client list from validation, change detection and the payload. Field
 * lookups search the root, order, client and shipping lists in that order and return the first
 * match.
 */
package ru.prinenia.Basket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prinenia.Debug;
import ru.prinenia.Files.Login;
import ru.prinenia.ListAdapters.OrderItem;
import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Tools.JSON;
import ru.prinenia.Tools.Util;
import ru.prinenia.activities.CatalogActivity;
import ru.prinenia.activities.MyActivity;
import ru.prinenia.field.BasketField;
import ru.prinenia.field.BasketFieldDate;
import ru.prinenia.field.BasketFieldSelect;
import ru.prinenia.field.BasketFieldText;
import ru.prinenia.field.BasketFieldTime;

public final class BasketFields implements Target
{
	/**
	 * The last form returned by getOrderLL, or null before the first call; addProductVariant and
	 * addDiscount find their row containers in it so new rows show up at once.
	 */
	public LinearLayout      listLayout;
	private OrderItem        order;
	/**
	 * Stays empty until fillFromOrderItem copies the edited order's id. A non-empty value adds
	 * "id" and "_method":"PUT" to the payload and leaves the client list out of checkObligatory,
	 * isChanged and genJSONText.
	 */
	private String           orderId = "";
	/**
	 * Rows flagged deleted stay in these lists so genJSONText can still send a destroy entry for
	 * those that already exist on the server side, that is, those carrying an id.
	 */
	private final List<BasketFieldVariant>  variants = new ArrayList<> ();
	private final List<BasketFieldDiscount> discounts = new ArrayList<> ();
	private final List<BasketField> orderFields = Login.getLoginData().getFields().getOrderFields() ;
	private final List<BasketField> clientFields = Login.getLoginData().getFields().getClientFields();
	/**
	 * Starts empty and only gets content in tryBindCountryOptions, so until getOrderLL runs with
	 * an empty orderId, lookups and the payload see no shipping fields.
	 */
	private final List<BasketField> shippingAddressFields = new ArrayList<> ();
	private final List<BasketField> accountShippingFields = Login.getLoginData().getFields().getShippingAddressFields();
	private final ArrayList<BasketField> rootFields;
	/**
	 * Set by addProductVariant and addDiscount and cleared by each getOrderLL; either one makes
	 * isChanged return true without looking at field flags.
	 */
	private boolean variantsAdded, discountsAdded;
	
	/**
	 * Rebuilds shippingAddressFields from this form's fields on every call. Only the first field named
	 * "country" gets its options replaced with the account countries; it must be a
	 * BasketFieldSelect.
	 */
	private void tryBindCountryOptions()
	{
		//================( Country Options )==============================//
		shippingAddressFields.clear ();
		// Clearing before re-adding keeps repeated getOrderLL calls from stacking duplicate
		// shipping fields.
		shippingAddressFields.addAll (accountShippingFields);
		for (BasketField field : shippingAddressFields)
			if (field.systemName.equals ("country"))
			{
				((BasketFieldSelect) field).options.clear ();
				((BasketFieldSelect) field).options.addAll (Login.getLoginData ().getAccountCountries ().get ());
				break;
			}
	}
	
	/**
	 * Runs the fill only when an order was given and both the delivery variant and payment gateway
	 * selects already hold options. Otherwise orderId stays empty and the next getOrderLL call
	 * tries again.
	 */
	private void tryFillFromOrderItem()
	{
		//==========( Прочитанный объект OrderItem )=======//
		if( order != null && clientFields != null
				&& !((BasketFieldSelect) getFieldBySystemName( "delivery_variant_id" )).optionsEmpty()
				&& !((BasketFieldSelect) getFieldBySystemName( "payment_gateway_id" )).optionsEmpty() )
		{
			fillFromOrderItem( order );
		}
	}
	
	/**
	 * Builds rootFields in a fixed order: the delivery variants field (given this form first), the
	 * payment gateways field, then text fields for coupon, comment and delivery price (default
	 * "0", label ending in the currency name), a date field and a time field. Because every lookup
	 * scans rootFields first, these system names win over any account field with the same name.
	 */
	public BasketFields()
	{
		//=======================( Организация данных )=================================//
		Debug.xassert( orderFields != null, "Panic: this.orderFields null" );
		Debug.xassert( clientFields != null, "Panic: this.clientFields null" );
		rootFields = new ArrayList<> ();
		
		rootFields.add( Login.getLoginData ().getDeliveryVariants ().get ().setBasketFields( this ));
		rootFields.add( Login.getLoginData ().getPaymentGateways ().get ());
		
		rootFields.add( new BasketFieldText( "", "\u041a\u0443\u043f\u043e\u043d", true, "Field::TextArea", false, "coupon" ) );
		rootFields.add( new BasketFieldText( "", "\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439", true, "Field::TextArea", false, "comment" ) );
		rootFields.add( new BasketFieldText( "", "\u0426\u0435\u043d\u0430 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0438, " + Util.getCurrencyName(), true, "Field::TextArea", false, "delivery_price", "0" ) );
		rootFields.add( new BasketFieldDate( "", "\u0414\u0430\u0442\u0430 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0438", true, "Field::datePicker", false, "delivery_date") );
		rootFields.add( new BasketFieldTime( "", "\u0412\u0440\u0435\u043c\u044f \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0438", true, "Field::timePicker", false, "delivery_time" ) );
	}
	
	/**
	 * Only stores the order; its values are copied on a later getOrderLL, after country options
	 * are bound and once the delivery and payment selects have options.
	 */
	public BasketFields( OrderItem order )
	{
		this();
		this.order = order;
	}
	
	
	
	/**
	 * Builds a new form view each call and makes it the target for later addProductVariant and
	 * addDiscount calls. Country options must be bound before filling, because binding clears
	 * shippingAddressFields and filling then re-adds the client name and phone fields to it. Once
	 * an order has been filled in, neither runs again.
	 */
	public LinearLayout getOrderLL(final MyActivity context)
	{
		//==========( Установка данных )=================================//
		if( orderId.isEmpty() ) tryBindCountryOptions();
		
		//==========( Установка данных )=================================//
		if( orderId.isEmpty() ) tryFillFromOrderItem();
		
		LayoutInflater      inflater = LayoutInflater.from( context );
		LinearLayout        orderLayout = (LinearLayout) inflater.inflate(R.layout.order_form2, null) ;
		LinearLayout        orderFieldsLayout = (LinearLayout) orderLayout.findViewById(R.id.order_fields) ;
		LinearLayout        shippingAddressFieldsLayout = (LinearLayout) orderLayout.findViewById(R.id.delivery_fields) ;
		LinearLayout        additionalFieldsLayout = (LinearLayout) orderLayout.findViewById(R.id.additional_fields) ;
		LinearLayout        variantsLayout;
		LinearLayout        discountsLayout;
		List<List<BasketField>> fieldsLists;
		// Used as a set of system names already placed in the customer or delivery block, so the
		// additional block can skip obligatory fields that are already on screen.
		Properties          added = new Properties();
		// Stays GONE unless at least one field is put into the additional block.
		int                 visible = View.GONE;

		//==========( Вывод блока заказчика )============//
		String systemNames[] = { "surname", "name", "middlename", "phone", "coupon", "comment" };
		// Each name is resolved through getFieldBySystemName, so only the first match across the
		// lists is shown and names found in no list are skipped.
		for( String systemName: systemNames )
			{
				BasketField field = getFieldBySystemName( systemName );
				if( field != null )
				{
					orderFieldsLayout.addView( field.genInputLine(context) );
					added.put( systemName, systemName );
				}
			}
		
		//==========( Вывод блока доставки )============//
		systemNames = new String[]{ "payment_gateway_id", "delivery_variant_id", "delivery_price", "country", "state", "city", "zip", "address", "delivery_date", "delivery_time" };
		for( String systemName: systemNames ) {
			BasketField field = getFieldBySystemName( systemName );
			if( field != null )
			{
				shippingAddressFieldsLayout.addView( field.genInputLine(context) );
				added.put( systemName, systemName );
			}
		}
		
		//==========( Вывод блока записи дополнительных полей )==============//
		fieldsLists = new ArrayList<>();
		if( rootFields != null ) {
			fieldsLists.add( rootFields );
		}
		
		if( orderFields != null ) {
			fieldsLists.add( orderFields );
		}
		
		if( clientFields != null ) {
			fieldsLists.add( clientFields );
		}
		
		if( shippingAddressFields != null ) {
			fieldsLists.add( shippingAddressFields );
		}
		
		for( List<BasketField> fieldsList : fieldsLists )
		{
			for( BasketField field: fieldsList )
			{
				// A field goes to the additional block when its system name is empty, or when it
				// is obligatory and was not placed above. A non-obligatory field whose name is in
				// neither array is not shown at all. For example, an obligatory "email" lands
				// here, while an optional "email_confirmation" does not.
				if( field.systemName.isEmpty() || ( field.obligatory && added.getProperty( field.systemName, "" ).isEmpty() ) )
				{
					additionalFieldsLayout.addView( field.genInputLine(context) );
					visible = View.VISIBLE;
				}
			}
		}
		orderLayout.findViewById(R.id.additional_fields_block).setVisibility( visible );
		
		//=============( Блок вариантов, вывод и кнопка добавления )=========================//
		variantsLayout = (LinearLayout) orderLayout.findViewById(R.id.variants_fields);
		if( variantsLayout != null )
		{
			if( variants != null )
			{
				for( BasketFieldVariant variant : variants ) {
					variantsLayout.addView( variant.genInputLine(context) );
				}
			}
		}
		
		//==========( Отработка кнопки добавления )==============//
		orderLayout.findViewById(R.id.add_variant_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the catalog for a result from the given activity; this form is not changed
				// here.
				CatalogActivity.startForResult( context );
			}
		});
		
		//============( Блок скидок, вывод и кнопка добавления )=============================//
		discountsLayout = (LinearLayout) orderLayout.findViewById(R.id.discounts_fields);
		if( discountsLayout != null )
		{
			if( discounts != null )
			{
				for( BasketFieldDiscount discount : discounts ) {
					discountsLayout.addView( discount.genInputLine(context) );
				}
			}
		}
		
		//==========( Отработка кнопки добавления )==============//
		orderLayout.findViewById(R.id.add_discount_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// A fresh dialog layout is inflated per click with empty name and value, and a
				// type switcher created through its amount factory.
				final LinearLayout layout  = (LinearLayout) LayoutInflater.from( context ).inflate(R.layout.discount_edit_dialog2, null) ;
				((TextView)layout.findViewById(R.id.discount_name)).setText("");
				final DiscountTypeSwitcher discountTypeSwitcher = DiscountTypeSwitcher.amount( context );
				((LinearLayout)layout.findViewById(R.id.type_button_layout)).addView( discountTypeSwitcher.getView() );
				((TextView)layout.findViewById(R.id.discount_value)).setText("");
				
				AlertDialog.Builder builder = new AlertDialog.Builder( context );
				builder.setTitle("\u0414\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u0441\u043a\u0438\u0434\u043a\u0438");
				builder.setView(layout);
				builder.setPositiveButton("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String type = discountTypeSwitcher.getValue();
						// The value stays "0" unless the text parses to a positive number. For
						// example, "15" becomes "15.0", while "-5" or "abc" give "0". The discount
						// is added in every case.
						double discountValue = 0;
						String value = "0";
						try
						{
							discountValue = Double.parseDouble( ((TextView) layout.findViewById( R.id.discount_value )).getText().toString() );
							if( discountValue > 0)
								value = Double.toString( discountValue );
						}
						catch (Throwable x) {
							x.printStackTrace();
						}
						String name = ((TextView) layout.findViewById( R.id.discount_name )).getText().toString();
						// addDiscount also appends the row to listLayout, which by then is the
						// form this dialog was opened from.
						addDiscount( type, name, value );
					}
				});
				builder.show();
			}
		});
		
		// A freshly built form counts as unchanged with respect to additions; isChanged then
		// depends on the field, variant and discount flags.
		variantsAdded = false;
		discountsAdded = false;
		listLayout = orderLayout;
		return orderLayout;
	}
	
	/**
	 * Every field in the root, order and shipping lists, plus client fields for a new order, is
	 * checked and highlighted when it fails. The loop does not stop at the first failure, so all
	 * failing fields are marked. It returns false when any list is null.
	 */
	public final boolean checkObligatory()
	{
		boolean         allOk = true;
		List<List<BasketField>> fieldsLists;
		
		if( rootFields == null || orderFields == null || clientFields == null || shippingAddressFields == null ) {
			allOk = false;
		}
		else
		{
			fieldsLists = new ArrayList<>() ;
			fieldsLists.add( rootFields );
			fieldsLists.add( orderFields );
			if( orderId.isEmpty() ) {
				fieldsLists.add( clientFields );
			}
			fieldsLists.add( shippingAddressFields );
			
			for( List<BasketField> fieldsList : fieldsLists )
			{
				for( BasketField field : fieldsList )
				{
					boolean chkRes = field.checkObligatory();
					field.setHighlighted( !chkRes );
					if( !chkRes ) {
						allOk = false;
					}
				}
			}
		}
		
		return allOk;
	}
	
	/**
	 * Produces {"order":{...}} with the root and order fields merged into one object by
	 * listToJson. It adds "force" when isForce is set, a "client" object only for a new order, and
	 * the shipping address object. The order lines and discounts arrays are added only when
	 * non-empty. For an update, "id" and "_method" sit beside "order" at the top level.
	 */
	public final String genJSONText( boolean isForce )
	{
		JSONObject json = new JSONObject();
		if( !orderId.isEmpty() )
		{
			JSON.put( json, "id", orderId );
			JSON.put( json, "_method", "PUT" );
		}
		
		final ArrayList<BasketField> outRootFields = new ArrayList<>();
		outRootFields.addAll(rootFields);
		outRootFields.addAll(orderFields);
		JSONObject jsonOrder = BasketField.listToJson( outRootFields );
		if( isForce ) {
			JSON.put( jsonOrder, "force", true );
		}
		
		if( orderId.isEmpty() ) {
			JSON.put( jsonOrder, "client", BasketField.listToJson( clientFields ) );
		}
		JSON.put( jsonOrder, "shipping_address_attributes", BasketField.listToJson( shippingAddressFields ) );
		
		JSONArray       varArr = new JSONArray();
		if( variants != null )
		{
			for( BasketFieldVariant variant : variants )
			{
				// A row that was added and then deleted without ever having an editId is left out.
				// Existing rows are referenced by editId, new ones by variant_id, and deleted
				// existing rows send _destroy instead of quantity. For example, an existing row
				// that was deleted becomes {"id":editId,"_destroy":true}.
				if( !variant.deleted || variant.editId != null )
				{
					JSONObject variantObj = new JSONObject();
					if( variant.editId != null ) {
						JSON.put( variantObj, "id", variant.editId );
					}
					else {
						JSON.put( variantObj, "variant_id", variant.id );
					}
					
					if( variant.deleted ) {
						JSON.put( variantObj, "_destroy", true );
					}
					else {
						JSON.put( variantObj, "quantity", variant.quantity );
					}
					varArr.put( variantObj );
				}
			}
			if( varArr.length() > 0 ) {
				JSON.put( jsonOrder, "order_lines_attributes", varArr );
			}
		}
		
		JSONArray discountsArr = new JSONArray();
		for( BasketFieldDiscount discount : discounts )
		{
			// The same filter as for variants applies. Type "1" sends percent and type "2" sends
			// amount, each with its type_id, and every sent entry carries description. A
			// JSONException loses only that one discount.
			if( !discount.deleted || discount.id != null )
			{
				JSONObject discountObj = new JSONObject();
				try
				{
					if( discount.id != null ) {
						discountObj.put( "id", discount.id );
					}
					if( discount.deleted ) {
						discountObj.put( "_destroy", true );
					}
					else if( discount.type.equals( "1" ) )
					{
						discountObj.put( "type_id", 1 );
						discountObj.put( "discount", discount.percent );
					}
					else if( discount.type.equals( "2" ) )
					{
						discountObj.put( "type_id", 2 );
						discountObj.put( "discount", discount.amount );
					}
					discountObj.put( "description", discount.description );
					discountsArr.put( discountObj );
				}
				catch( JSONException e ) {
					e.printStackTrace();
				}
			}
		}
		if( discountsArr.length() > 0 ) {
			JSON.put( jsonOrder, "discounts_attributes", discountsArr );
		}
		
		JSON.put( json, "order", jsonOrder );
		
		StringBuilder payload = new StringBuilder(json.toString());
		
		// Drop an empty delivery_variant_id from the payload
		int index = payload.indexOf( "\"delivery_variant_id\":\"\"," );
		if( index >= 0 ) {
			payload.replace( index, index + "\"delivery_variant_id\":\"\",".length(), "" );
		}
		// The first pattern matches when the key is followed by another key, this one when it is
		// last in its object. If it is the only key in its object, neither pattern matches and it
		// stays in the payload. Each pattern removes only its first occurrence.
		index = payload.indexOf( ",\"delivery_variant_id\":\"\"" );
		if( index >= 0 ) {
			payload.replace( index, index + ",\"delivery_variant_id\":\"\"".length(), "" );
		}
		return payload.toString();
	}
	
	/**
	 * Returns a new list, so adding to or removing from it does not change this form; the field
	 * objects in it are the form's own.
	 */
	public final List<BasketField> getShipping()
	{
		List<BasketField> ret = new ArrayList<>();
		if( shippingAddressFields != null ) {
			ret.addAll( shippingAddressFields );
		}
		
		return ret;
	}
	
	/**
	 * Returns the first field with this system name, searching root, order, client and shipping in
	 * that order, or null if none match; a name used in several lists always resolves to the
	 * earliest one.
	 */
	public final BasketField getFieldBySystemName( final String systemName )
	{
		BasketField ret = null;
		BasketField curField;
		List<List<BasketField>> fieldsLists = new ArrayList<>();
		if( rootFields != null ) {
			fieldsLists.add( rootFields );
		}
		
		if( orderFields != null )  {
			fieldsLists.add( orderFields );
		}
		
		if( clientFields != null ) {
			fieldsLists.add( clientFields );
		}
		
		if( shippingAddressFields != null ) {
			fieldsLists.add( shippingAddressFields );
		}
		
		for( List<BasketField> fieldsList : fieldsLists )
		{
			curField = getFieldFromListBySystemName( fieldsList, systemName );
			if( curField != null )
			{
				ret = curField;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Same search order as getFieldBySystemName but matched on id; fillFromOrderItem uses it to
	 * map saved field values back to fields.
	 */
	public BasketField getFieldById( String id )
	{
		BasketField ret = null;
		BasketField curField;
		List<List<BasketField>> fieldsLists = new ArrayList<>();
		if( rootFields != null ) {
			fieldsLists.add( rootFields );
		}
		
		if( orderFields != null ) {
			fieldsLists.add( orderFields );
		}
		
		if( clientFields != null ) {
			fieldsLists.add( clientFields );
		}
		
		if( shippingAddressFields != null ) {
			fieldsLists.add( shippingAddressFields );
		}
		
		for( List<BasketField> fieldsList : fieldsLists )
		{
			curField = getFieldFromListById( fieldsList, id );
			if( curField != null )
			{
				ret = curField;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Calls equals on each field's systemName, so every field in the list must have a non-null
	 * systemName.
	 */
	private static BasketField getFieldFromListBySystemName( List<BasketField> list, String systemName )
	{
		BasketField ret = null;
		for( BasketField field: list )
		{
			if( field.systemName.equals( systemName ) )
			{
				ret = field;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Calls equals on each field's id, so every field in the list must have a non-null id.
	 */
	private static BasketField getFieldFromListById( List<BasketField> list, String id )
	{
		BasketField ret = null;
		for( BasketField field: list )
		{
			if( field.id.equals( id ) )
			{
				ret = field;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * A null product list yields an empty list; otherwise there is one variant row per product, in
	 * order.
	 */
	private List<BasketFieldVariant> toVariantFields( ArrayList<OrderItem.OrderProduct> productList )
	{
		List<BasketFieldVariant> list = new ArrayList<>();
		
		if( productList != null )
		{
			for( OrderItem.OrderProduct product : productList )
			{
				list.add( new BasketFieldVariant( product ) );
			}
		}
		return list;
	}
	
	/**
	 * Does nothing when no list holds the name.
	 */
	private void setField( String systemName, String value )
	{
		BasketField field = getFieldBySystemName( systemName );
		if( field != null ) {
			field.setValue( value );
		}
	}
	
	/**
	 * Restricted to one list, so a field with the same name in an earlier list, such as root or
	 * client, is not the one set.
	 */
	private void setField( List<BasketField> fields, String systemName, String value )
	{
		BasketField field = getFieldFromListBySystemName( fields, systemName );
		if( field != null ) {
			field.setValue( value );
		}
	}
	
	/**
	 * Hands the raw API value to the field to interpret, and does nothing if no field has the
	 * name.
	 */
	private void setFieldByAPIValue( String systemName, String value )
	{
		BasketField field = getFieldBySystemName( systemName );
		if( field != null ) {
			field.setValueByAPIValue( value );
		}
	}
	
	/**
	 * Replaces variants and discounts with the order's own. It runs once per form, since it sets
	 * orderId, so variants, discounts and values changed later are kept.
	 */
	private void fillFromOrderItem( @NonNull OrderItem order )
	{
		//=============( Изменение заказа )================================//
		
		//========( Данные заказа )=========//
		variants.clear();
		variants.addAll( toVariantFields( order.productList ) );
		
		discounts.clear();
		discounts.addAll( OrderItem.DiscountItem.orderDiscountList2discountFieldList( order.discountList ) );
		
		setFieldByAPIValue( "delivery_variant_id", order.deliveryVariantId );
		setFieldByAPIValue( "payment_gateway_id", order.paymentGatewayId );
		setFieldByAPIValue( "country", order.shipAddr_country() );
		setField( "comment", order.comment);
		
		setField( "email", order.client_Email());
		// The confirmation field gets the same address so both agree on an edited order.
		setField( "email_confirmation", order.client_Email());
		
		setField( "coupon", order.coupon);
		
		BasketField field = getFieldBySystemName("delivery_date");
		// Skips null, empty and literal "null" dates. java.sql.Date.valueOf only accepts the
		// "yyyy-[m]m-[d]d" form and throws IllegalArgumentException otherwise; the result is
		// rewrapped as a plain java.util.Date.
		if ((null != field) && (null != order.deliveryDate) && (!order.deliveryDate.equals("")) && !order.deliveryDate.equals("null")) {
			Date date = java.sql.Date.valueOf(order.deliveryDate);
			((BasketFieldDate)field).setValue(new Date(date.getTime()));
		}
		
		field = getFieldBySystemName("delivery_time");
		if (null != field) {
			((BasketFieldTime)field).setValue(order.deliveryFromHour, order.deliveryToHour);
		}
		
		field = getFieldBySystemName("delivery_price");
		// When the order's price is missing or "null", the field keeps its default of "0".
		if ((null != field) && (null != order.deliveryPrice) && !order.deliveryPrice.isEmpty() && !order.deliveryPrice.equals("null")) {
			field.setValue(order.deliveryPrice);
		}
		
		// This local list holds the order's own field values plus its shipping address values, and
		// is matched below by field id.
		ArrayList<OrderItem.FieldItem> fieldItems = new ArrayList<> ();
		if (null != order.fieldList) {
			fieldItems.addAll(order.fieldList);
		}
		// The order's own field values may be absent, but the shipping address values are always
		// added.
		fieldItems.addAll(order.shipAddr_fieldList());
		
		//========( Данные доставки )=======//
		setField(shippingAddressFields, "address", order.shipAddr_address());
		setField(shippingAddressFields, "state", order.shipAddr_state());
		setField(shippingAddressFields, "city", order.shipAddr_city());
		setField(shippingAddressFields, "zip", order.shipAddr_zip());
		
		// If the shipping list has no phone field, the client's phone field object itself is
		// inserted at the front, so both lists share it and it ends up holding the shipping phone.
		// Each of the four blocks inserts at index 0, so the shipping list then starts name,
		// surname, middlename, phone.
		field = getFieldFromListBySystemName(clientFields, "phone");
		if (null != field) {
			BasketField shippingField = getFieldFromListBySystemName(shippingAddressFields, "phone");
			if (null == shippingField) {
				shippingField = field;
				shippingAddressFields.add(0, shippingField);
			}
			shippingField.setValue(order.shipAddr_phone());
		}
		
		field = getFieldFromListBySystemName(clientFields, "middlename");
		if (null != field) {
			BasketField shippingField = getFieldFromListBySystemName(shippingAddressFields, "middlename");
			if (null == shippingField) {
				shippingField = field;
				shippingAddressFields.add(0, shippingField);
			}
			shippingField.setValue(order.shipAddr_middlename());
		}
		
		field = getFieldFromListBySystemName(clientFields, "surname");
		if (null != field) {
			BasketField shippingField = getFieldFromListBySystemName(shippingAddressFields, "surname");
			if (null == shippingField) {
				shippingField = field;
				shippingAddressFields.add(0, shippingField);
			}
			shippingField.setValue(order.shipAddr_surname());
		}
		
		field = getFieldFromListBySystemName(clientFields, "name");
		if (null != field) {
			BasketField shippingField = getFieldFromListBySystemName(shippingAddressFields, "name");
			if (null == shippingField) {
				shippingField = field;
				shippingAddressFields.add(0, shippingField);
			}
			shippingField.setValue(order.shipAddr_name());
		}
		
		//===========( Данные заказа )=====//
		// Field types: 0 - text, 2 - checkbox, 1 - select
		for (final OrderItem.FieldItem item : fieldItems) {
			// Each saved value is matched to a field by field_id, and its own id is kept in
			// editId. A checkbox is checked only for "1", and a select is chosen by option title.
			field = getFieldById(item.field_id);
			if (null != field) {
				field.editId = item.id;
				if (field.getFieldType() == BasketField.TYPE_TEXT) {
					field.setValue(item.value);
				} else if (field.getFieldType() == BasketField.TYPE_CHECKBOX) {
					field.setValue( item.value.equals("1") );
				} else if (field.getFieldType() == BasketField.TYPE_SELECT) {
					field.setValueByTitle(item.value);
				}
			}
		}
		
		orderId = order.id;
	}
	
	/**
	 * When the parse helper returns null, nothing is added.
	 */
	public final void addProductVariant( @NonNull String variantJSON )
	{
		JSONObject variantObj = JSON.new_JSONObject( variantJSON );
		if( variantObj != null )
		{
			this.addProductVariant( new BasketFieldVariant( variantObj ) );
		}
	}
	
	/**
	 * Returns null for a null list or id, or when no row matches.
	 */
	private BasketFieldVariant getVariantFieldFromListById( List<BasketFieldVariant> list, String id )
	{
		BasketFieldVariant ret = null;
		if( list != null && id != null )
		{
			for( BasketFieldVariant field: list )
			{
				if( field.id.equals( id ) )
				{
					ret = field;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * A variant id already in the list is not added again. A deleted row is restored, and a live
	 * one has its quantity increased, so adding the same variant twice gives one row with its
	 * quantity raised once. Only a new row gets a view, and only when a form exists.
	 */
	public final void addProductVariant( @NonNull BasketFieldVariant field )
	{
		LinearLayout     variantsLayout = null;
		BasketFieldVariant curField = null;
		curField = getVariantFieldFromListById( variants, field.id );
		
		if( listLayout != null ) {
			variantsLayout = (LinearLayout) listLayout.findViewById(R.id.variants_fields);
		}
		if( curField == null )
		{
			variants.add( field );
			if( variantsLayout != null ) {
				variantsLayout.addView( field.genInputLine(variantsLayout.getContext()) );
			}
		}
		else
		{
			if( curField.deleted ) {
				curField.restore();
			}
			else {
				curField.incQuantity();
			}
		}
		variantsAdded = true;
	}
	
	/**
	 * Always appends, with no check for an equal discount; the view is added only when a form
	 * exists.
	 */
	private void addDiscount( String type, String name, String value )
	{
		LinearLayout     discountsLayout = null;
		
		BasketFieldDiscount newDiscount = new BasketFieldDiscount( type, name, value );
		if( listLayout != null ) {
			discountsLayout = (LinearLayout) listLayout.findViewById(R.id.discounts_fields);
		}
		discounts.add( newDiscount );
		if( discountsLayout != null ) {
			discountsLayout.addView( newDiscount.genInputLine(discountsLayout.getContext()) );
		}
		discountsAdded = true;
	}
	
	/**
	 * Counts only rows not flagged deleted, so restored rows count again.
	 */
	public final int getVariantsNumber()
	{
		int ret = 0;
		if( variants == null )
		{
			ret = 0;
		}
		else
		{
			for( BasketFieldVariant variant : variants )
			{
				if( !variant.deleted )
				{
					ret++;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns true at the first field whose changed flag is set; a null list counts as unchanged.
	 */
	private boolean hasChanges( final List<BasketField> fieldsList )
	{
		if( fieldsList != null ) {
			for( BasketField field: fieldsList ) {
				if( field.changed == true ) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Additions since the last getOrderLL count first. Then it checks the changed flags of fields
	 * in the same lists as checkObligatory, then those of the variant rows and the discount rows.
	 */
	public final boolean isChanged()
	{
		if( variantsAdded || discountsAdded ) {
			return true;
		}
		
		if( rootFields == null || orderFields == null || clientFields == null || shippingAddressFields == null ) {
			return false;
		}
		
		List<List<BasketField>> fieldsLists = new ArrayList<>();
		fieldsLists.add( rootFields );
		fieldsLists.add( orderFields );
		
		if( orderId.isEmpty() ) {
			fieldsLists.add( clientFields );
		}
		fieldsLists.add( shippingAddressFields );
		
		for( List<BasketField> fieldsList : fieldsLists ) {
			if( hasChanges( fieldsList ) ) {
				return true;
			}
		}
		
		for( BasketFieldVariant variant : variants ) {
			if( variant.changed == true ) {
				return true;
			}
		}
		
		for( BasketFieldDiscount discount : discounts )
		{
			if( discount.changed == true ) {
				return true;
			}
		}
		
		return false;
	}
}
