/*
 * Computes a surcharge and an update amount for an amount owed between two dd/MM/yyyy dates, then
 * shows the resulting total. onCreateView binds the widgets, fills both dates with today, builds
 * two date pickers and selects the mora option by default. onClick is the single listener for both
 * date fields and the calculate button. In the mora path it turns the dates into yyyyMM keys,
 * reads index values through AdminSQLiteOpenHelper.BuscarINPC, and combines a truncated index
 * ratio with month-based percentages; when the end-month value is missing but an earlier month
 * exists, the same calculation runs only after a confirm dialog is accepted. The prorroga path
 * uses a tiered per-month rate and does no lookup, while copiardb separately copies the database
 * file to external storage.
 */
package galdebex.lsrecargo;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * One listener object serves the two date fields and the calculate button. Widgets, pickers and
 * per-calculation flags are fields so that the dialog callback created in onClick can still read
 * them after onClick has returned.
 */
public class Fragment_Calculo extends Fragment implements View.OnClickListener {

	/**
	 * onClick sets this when the start yyyyMM is below 201808 and the end yyyyMM is above it.
	 * m_iniciojul is set instead when the start yyyyMM equals 201808, and it makes the unsplit
	 * factor divide by the fixed 99.909.
	 */
	Boolean m_dividido = false; // Identifica que el periodo a liquidar tiene que dividir en Junio-Julio el
							// cálculo de actualizacion.

	Boolean m_iniciojul = false;

	/**
	 * Gives two decimals, but the decimal separator follows the default locale. For that reason
	 * every formatted result has "," replaced by ".", so it can be parsed again by Double.valueOf.
	 */
	DecimalFormat df = new DecimalFormat("0.00");
											
	private Button b_calcular;
	private EditText t_fecha_inicial;
	private EditText t_fecha_final;
	private CheckBox ch_incluye_actualizacion;
	private EditText t_importe_inicial;
	private EditText t_importe_final;
	private EditText t_recargo;
	private EditText t_actualizacion;
	/**
	 * onClick replaces this with a helper built on the activity available at click time, before
	 * any lookup in the mora path.
	 */
	AdminSQLiteOpenHelper DB = new AdminSQLiteOpenHelper(getActivity());

	/**
	 * Source location of the database file that copiardb reads, combined with DB_NAME.
	 */
	private static final String DB_PATH = "/data/data/galdebex.lsrecargo/databases/";
	private static final String DB_NAME = "LSrecargo.sqlite";

	private RadioButton r_mora;
	private RadioButton r_prorroga;
	/**
	 * Both pickers are built once in onCreateView and opened by onClick when their text field is
	 * tapped.
	 */
	private DatePickerDialog dp_fecha_inicial;
	private DatePickerDialog dp_fecha_final;
	/**
	 * Both picker callbacks use this format. Its dd/MM/yyyy output is the fixed layout that
	 * onClick slices by character position: day 0-2, month 3-5, year 6-10.
	 */
	private SimpleDateFormat dateFormat;

	/**
	 * Today's day and month, padded to two digits so the default dates match the dd/MM/yyyy
	 * slicing in onClick.
	 */
	String f_dia;
	String f_mes;

	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	View rootView;

	/**
	 * Month and year of the fallback lookup key. onClick sets them only in the mora path, and they
	 * are shown in the confirm dialog message.
	 */
	String m_mes_aux = "";
	String m_anio_aux = "";

	/**
	 * Inflates the layout, binds every widget used later, and sets defaults. The radio listener is
	 * installed before r_mora is checked, so the listener runs once during setup.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_calculo, container, false);

		b_calcular = rootView.findViewById(R.id.b_calcular);
		t_fecha_inicial = rootView.findViewById(R.id.t_fecha_inicial);
		t_fecha_final = rootView.findViewById(R.id.t_fecha_final);
		ch_incluye_actualizacion = rootView.findViewById(R.id.ch_incluye_actualizacion);
		t_importe_inicial = rootView.findViewById(R.id.t_importe_inicial);
		t_importe_final = rootView.findViewById(R.id.t_importe_final);
		t_recargo = rootView.findViewById(R.id.t_recargo);
		t_actualizacion = rootView.findViewById(R.id.t_actualizacion);

		b_calcular.setOnClickListener(this);

		// Day and month of today come from a GregorianCalendar; MONTH is zero-based, hence the +1.
		Calendar actual = new GregorianCalendar();

		int dia_actual = actual.get(Calendar.DAY_OF_MONTH);
		int mes_actual = actual.get(Calendar.MONTH) + 1;
		int anio_actual = actual.get(Calendar.YEAR);

		// Pads single digits, for example day 5 becomes "05", so the text keeps exactly ten
		// characters.
		if (String.valueOf(dia_actual).length() == 2) {
			f_dia = String.valueOf(dia_actual);
		} else {
			f_dia = "0" + String.valueOf(dia_actual);
		}

		if (String.valueOf(mes_actual).length() == 2) {
			f_mes = String.valueOf(mes_actual);
		} else {
			f_mes = "0" + String.valueOf(mes_actual);
		}

		// Both dates start as today, for example "05/03/2019". With equal dates the month counts
		// in onClick end at zero.
		t_fecha_inicial.setText(f_dia + "/" + f_mes + "/" + anio_actual);
		t_fecha_final.setText(f_dia + "/" + f_mes + "/" + anio_actual);

		// Assigned before the pickers are created because their callbacks format with it.
		dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		setDateTimeField();
		setDateTimeField2();

		// The group starts with nothing checked; the checked option is set below, after the
		// listener exists.
		RadioGroup tipo = rootView.findViewById(R.id.radioGroup1);
		tipo.clearCheck();

		// Shows the update checkbox only for prorroga, the only path that reads it.
		tipo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				switch (checkedId) {
				case R.id.r_mora:

					// Unchecking it here means that switching back to prorroga starts without the
					// higher rate tiers.
					ch_incluye_actualizacion.setVisibility(View.GONE);
					ch_incluye_actualizacion.setChecked(false);
					break;

				case R.id.r_prorroga:

					ch_incluye_actualizacion.setVisibility(View.VISIBLE);

					break;

				default:
					break;
				}

			}
		});

		r_mora = rootView.findViewById(R.id.r_mora);
		r_prorroga = rootView.findViewById(R.id.r_prorroga);

		// Checking mora after the listener is installed fires it, so the checkbox starts hidden
		// and unchecked.
		r_mora.setChecked(true);

		// Prefills the amount from Globales.mp_importe_inicial.
		t_importe_inicial.setText(Globales.mp_importe_inicial);

		return rootView;

	}

	/**
	 * Makes taps on the start date field reach onClick, and creates the start picker opened at
	 * today's date.
	 */
	private void setDateTimeField() {

		t_fecha_inicial.setOnClickListener(this);
		Calendar newCalendar = Calendar.getInstance();
		dp_fecha_inicial = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year,
			int monthOfYear, int dayOfMonth) {
				Calendar newDate = Calendar.getInstance();
				// The picker's monthOfYear is zero-based like Calendar, so it is passed through
				// unchanged.
				newDate.set(year, monthOfYear, dayOfMonth);

				t_fecha_inicial.setText(dateFormat.format(newDate.getTime()));
			}

		},newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH),newCalendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Same setup as setDateTimeField, but for the end date field and its picker.
	 */
	private void setDateTimeField2() {

		t_fecha_final.setOnClickListener(this);
		Calendar newCalendar = Calendar.getInstance();
		dp_fecha_final = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year,
			int monthOfYear, int dayOfMonth) {
				Calendar newDate = Calendar.getInstance();
				newDate.set(year, monthOfYear, dayOfMonth);
				t_fecha_final.setText(dateFormat.format(newDate.getTime()));
			}

		},newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH),newCalendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Copies the database file from DB_PATH into the sdcard/LSrecargo folder, creating the folder
	 * first when needed. Any exception is reported as a toast, not thrown.
	 */
	public void copiardb() {

		try {

			// Origen de la base de datos
			File db = new File(DB_PATH + DB_NAME);

			// Destino de la base de datos
			File directorio = new File("sdcard/LSrecargo/");

			// Creamos el directorio en caso de que no exista
			if (!directorio.exists()) {
				directorio.mkdirs();
			}

			// Fichero destino de la copia
			File archivo = new File("sdcard/LSrecargo/" + DB_NAME);
			BufferedInputStream entrada = new BufferedInputStream(
					new FileInputStream(db));

			// Buffer con el contenido completo de la base de datos
			byte[] buffer = new byte[(int) db.length()];

			DataInputStream io = new DataInputStream(new FileInputStream(db));

			// One read call fills the buffer from the start of the file; the write below sends the
			// buffer's full length.
			io.read(buffer, 0, buffer.length);

			@SuppressWarnings("resource")
			DataOutputStream file1 = new DataOutputStream(new FileOutputStream(
					archivo));
			file1.write(buffer);
			file1.flush();
			file1.close();
			io.close();
			entrada.close();

		} catch (Exception e) {

			// The exception message is appended directly to "Error".
			Toast.makeText(getActivity(), "Error" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Date fields open their picker. The calculate button validates the inputs, then runs either
	 * the mora or the prorroga calculation, writing results into the amount, surcharge, update and
	 * final fields.
	 */
	@Override
	public void onClick(View view) {

		// Cursors are declared here so the dialog callback can capture them; each is assigned once
		// before the dialog is built.
		int fecha_inicial_aux;
		int fecha_final_aux;
		Cursor m_inpc_i_cursor;
		Cursor m_inpc_f_cursor;
		Cursor m_inpc_f_cursor_aux;

		switch (view.getId()) {

		case R.id.t_fecha_inicial:
			dp_fecha_inicial.show();
			break;

		case R.id.t_fecha_final:
			dp_fecha_final.show();
			break;

		case R.id.b_calcular:

			// Commas become dots so Double.valueOf accepts input such as "1500,50". The text is
			// written back to the field, so every later read sees the dot form.
			t_importe_inicial.setText(t_importe_inicial.getText().toString()
					.replace(",", "."));

			// Builds a yyyyMMdd integer, for example "15/03/2019" becomes 20190315. Numeric order
			// then matches date order, which the checks below rely on.
			fecha_inicial_aux = Integer.valueOf(t_fecha_inicial.getText()
					.toString().substring(6, 10)
					+ t_fecha_inicial.getText().toString().substring(3, 5)
					+ t_fecha_inicial.getText().toString().substring(0, 2));

			fecha_final_aux = Integer.valueOf(t_fecha_final.getText()
					.toString().substring(6, 10)
					+ t_fecha_final.getText().toString().substring(3, 5)
					+ t_fecha_final.getText().toString().substring(0, 2));

			// Any date from 2011 onward passes, since the smallest one, 20110101, is above
			// 20110000.
			if (fecha_inicial_aux >= 20110000) {

				// Equal dates are allowed; the month counts then come out as zero.
				if (fecha_inicial_aux <= fecha_final_aux) {

					// break leaves the switch, so none of the result fields change.
					if (t_importe_inicial.getText().toString().trim().length() == 0) {
						Toast.makeText(getActivity(), "El importe inicial no puede ser vac\u00edo", Toast.LENGTH_SHORT).show();
						break;
					}

					if (r_mora.isChecked()) {

						// These flags are fields and keep values from the previous click, so they
						// are cleared before being recomputed.
						m_dividido = false;
						m_iniciojul = false;

						String m_fecha1;
						String m_fecha2;
						String m_fecha3 = "";
						String m_fecha2_aux;
						String m_mes1;
						String m_mes2;
						String m_mes3 = "";
						String m_mes_final;
						String m_anio1;
						String m_anio2;
						String m_anio3 = "";
						String m_anio_final;

						// A fresh helper is built for each mora calculation.
						DB = new AdminSQLiteOpenHelper(getActivity());

						// Compares yyyyMM values. For example, start 10/05/2018 (201805) and end
						// 20/11/2018 (201811) set m_dividido. A start of 03/08/2018 (201808) sets
						// m_iniciojul instead.
						if ((Integer
								.valueOf(t_fecha_final
										.getText()
										.toString()
										.substring(6, 10)
										+ t_fecha_final.getText().toString()
												.substring(3, 5)).intValue() > 201808)
								&& (Integer.valueOf(t_fecha_inicial.getText()
										.toString().substring(6, 10)
										+ t_fecha_inicial.getText().toString()
												.substring(3, 5)).intValue() < 201808)) {
							m_dividido = true;
						} else if (Integer.valueOf(t_fecha_inicial.getText()
								.toString().substring(6, 10)
								+ t_fecha_inicial.getText().toString()
										.substring(3, 5)).intValue() == 201808) {
							m_iniciojul = true;
						}

						// Year and month strings of both dates; the steps below turn them into
						// lookup keys.
						m_anio1 = t_fecha_inicial.getText().toString()
								.substring(6, 10);
						m_mes1 = t_fecha_inicial.getText().toString()
								.substring(3, 5);
						m_anio2 = t_fecha_final.getText().toString()
								.substring(6, 10);
						m_mes2 = t_fecha_final.getText().toString()
								.substring(3, 5);

						// When split, the first period's end month is forced to 07/2018, which the
						// decrement below turns into key 201806. The real end month is kept in
						// m_anio3/m_mes3 for a third key.
						if (m_dividido) {

							m_mes2 = "07";
							m_anio2 = "2018";

							m_anio3 = t_fecha_final.getText().toString()
									.substring(6, 10);
							m_mes3 = t_fecha_final.getText().toString()
									.substring(3, 5);
						}

						// The start key is the month before the start date. January wraps to
						// December of the previous year: 15/01/2019 gives 201812, and 20/05/2019
						// gives 201904.
						if (m_mes1.equals("01")) {
							m_mes1 = "12";
							m_anio1 = String.valueOf(Integer.valueOf(m_anio1)
									.intValue() - 1);
						} else {

							m_mes1 = String.valueOf(Integer.valueOf(m_mes1)
									.intValue() - 1);

							if (m_mes1.length() < 2) {
								m_mes1 = "0" + m_mes1;
							}
						}

						// The end key gets the same one-month step back and the same January wrap.
						if (m_mes2.equals("01")) {
							m_mes2 = "12";
							m_anio2 = String.valueOf(Integer.valueOf(m_anio2)
									.intValue() - 1);
						} else {

							m_mes2 = String.valueOf(Integer.valueOf(m_mes2)
									.intValue() - 1);

							if (m_mes2.length() < 2) {
								m_mes2 = "0" + m_mes2;
							}
						}

						// In a split period, the real end month gets the same step back, for
						// example 20/11/2018 gives key 201810.
						if (m_dividido) {

							if (m_mes3.equals("01")) {
								m_mes3 = "12";
								m_anio3 = String.valueOf(Integer.valueOf(
										m_anio3).intValue() - 1);
							} else {

								m_mes3 = String.valueOf(Integer.valueOf(m_mes3)
										.intValue() - 1);

								if (m_mes3.length() < 2) {
									m_mes3 = "0" + m_mes3;
								}
							}

							m_fecha3 = m_anio3 + m_mes3;
						}

						// The keys are built here, before m_mes2 and m_mes3 are decremented again
						// below, so they keep the one-month-back values.
						m_fecha1 = m_anio1 + m_mes1;
						m_fecha2 = m_anio2 + m_mes2;

						// The fallback year starts as the end key's year and is lowered below only
						// when the month wraps.
						if (!m_dividido) {
							m_anio_final = m_anio2;
						} else {
							m_anio_final = m_anio3;
						}

						// Builds the fallback key from the already decremented m_mes3. Values are
						// now unpadded, so "1" stands for January.
						if (m_dividido) {
							if (m_mes3.equals("01")) {

								m_mes3 = "12";
								m_mes_aux = String.valueOf(Integer
										.valueOf(m_mes3).intValue() - 1);
								m_mes_final = String.valueOf(Integer
										.valueOf(m_mes3).intValue() - 1);
								m_anio_final = String.valueOf(Integer
										.valueOf(m_anio3).intValue() - 1);
								m_anio_aux = m_anio_final;
							} else {

								m_mes3 = String.valueOf(Integer.valueOf(m_mes3)
										.intValue() - 1);

								// After the unpadded subtraction, a month that was "02" becomes
								// "1" and is treated as December of the previous year.
								if (m_mes3.equals("1")) {

									m_mes3 = "12";
									m_mes_aux = m_mes3;
									m_mes_final = m_mes3;
									m_anio_final = String.valueOf(Integer
											.valueOf(m_anio3).intValue() - 1);
									m_anio_aux = m_anio_final;
								} else {

									m_mes_aux = String.valueOf(Integer.valueOf(
											m_mes3).intValue() - 1);
									m_mes_final = String.valueOf(Integer.valueOf(
											m_mes3).intValue() - 1);

									if (m_mes_final.length() < 2) {
										m_mes_final = "0" + m_mes_final;
									}
									m_anio_aux = m_anio_final;
								}
							}
						} else {
							// Unsplit fallback key. For end date 15/06/2019, m_fecha2 is 201905,
							// m_mes2 becomes "4" and the fallback month "3", giving 201903. An end
							// key of 201902 gives 201812, and an end key of 201901 gives 201811.
							if (m_mes2.equals("01")) {
								
								m_mes2 = "12";
								m_mes_aux = String.valueOf(Integer.valueOf(m_mes2).intValue() - 1);
								m_mes_final = String.valueOf(Integer.valueOf(m_mes2).intValue() - 1);
								m_anio_final = String.valueOf(Integer.valueOf(m_anio2).intValue() - 1);
								m_anio_aux = m_anio_final;

							} else {

								m_mes2 = String.valueOf(Integer.valueOf(m_mes2).intValue() - 1);

								if (m_mes2.equals("1")) {
									m_mes2 = "12";
									m_mes_aux = m_mes2;
									m_mes_final = m_mes2;
									m_anio_final = String.valueOf(Integer.valueOf(m_anio2).intValue() - 1);
									m_anio_aux = m_anio_final;
								} else {

									m_mes_aux = String.valueOf(Integer
											.valueOf(m_mes2).intValue() - 1);
									m_mes_final = String.valueOf(Integer
											.valueOf(m_mes2).intValue() - 1);

									if (m_mes_final.length() < 2) {
										m_mes_final = "0" + m_mes_final;
									}
									m_anio_aux = m_anio_final;
								}
							}
						}

						// Pads the fallback month again, since some branches above leave it as one
						// digit.
						if (m_mes_final.length() < 2) {
							m_mes_final = "0" + m_mes_final;
						}

						if (m_mes_aux.length() < 2) {
							m_mes_aux = "0" + m_mes_aux;
						}

						// Fallback lookup key, used when no row exists for the end key.
						m_fecha2_aux = m_anio_final + m_mes_final;

						// Always fetched with m_fecha2. In a split period this holds the value for
						// 201806, the numerator of the first factor.
						Cursor m_inpc_j_cursor2 = DB.BuscarINPC(m_fecha2);

						m_inpc_i_cursor = DB.BuscarINPC(m_fecha1);

						// A count above zero means BuscarINPC found a row for the start key.
						// Column 1 of that row is parsed as the index value throughout.
						if (m_inpc_i_cursor.getCount() > 0) {

							m_inpc_i_cursor.moveToFirst();

							if (!m_dividido) {

								m_inpc_f_cursor = DB.BuscarINPC(m_fecha2);

							} else {
								// In a split period the end value comes from the real end month's
								// key, m_fecha3.
								m_inpc_f_cursor = DB.BuscarINPC(m_fecha3);
							}

							// The fallback cursor is fetched even when the end key has a row, so
							// the dialog path below can use it.
							m_inpc_f_cursor_aux = DB.BuscarINPC(m_fecha2_aux);

						} else {
							// Without a start value no calculation is possible; break leaves the
							// switch with the fields unchanged.
							Toast.makeText(
									getActivity(),
									"No existe INPC para "
											+ t_fecha_inicial.getText()
													.toString(), Toast.LENGTH_SHORT).show();
							break;

						}

						// There are three outcomes: the end value exists, so calculate now; only
						// the fallback value exists, so ask first; or neither exists, so show a
						// toast.
						if (m_inpc_f_cursor.getCount() > 0) {

							m_inpc_f_cursor.moveToFirst();

							// Month counts are split into a part at the 0.0113 rate and a part at
							// the 0.0147 rate, depending on where the period falls against 201801.
							boolean m_recargosdivididos = false;
							boolean m_finalizaenero = false;

							try {

								int m_cantidad_mesesant = 0;
								int m_cantidad_meses = 0;

								// && binds tighter than ||. The condition is true when the start
								// is before 201801 and the end is after it, or when the end is in
								// 201801 with an end day not below the start day.
								if (Integer.valueOf(t_fecha_inicial.getText().toString().substring(6, 10) + t_fecha_inicial.getText().toString().substring(3, 5)).intValue() < 201801
										&& Integer.valueOf(t_fecha_final.getText().toString().substring(6, 10) + t_fecha_final.getText().toString().substring(3, 5)).intValue() > 201801
										|| (Integer.valueOf(t_fecha_inicial.getText().toString().substring(6, 10) + t_fecha_inicial.getText().toString().substring(3, 5)).intValue() < 201801)
										&& (Integer.valueOf(t_fecha_final.getText().toString().substring(6, 10) + t_fecha_final.getText().toString().substring(3, 5)).intValue() == 201801)
										&& (Integer.valueOf(t_fecha_final.getText().toString().substring(0, 2)).intValue() >= Integer.valueOf(t_fecha_inicial.getText().toString().substring(0, 2)).intValue())) {

									m_recargosdivididos = true;

								} else if ((Integer.valueOf(t_fecha_final.getText().toString().substring(6, 10) + t_fecha_final.getText().toString().substring(3, 5)).intValue() < 201801)
										|| ((Integer.valueOf(t_fecha_final.getText().toString().substring(6, 10) + t_fecha_final.getText().toString().substring(3, 5)).intValue() == 201801) && (Integer
												.valueOf(t_fecha_final.getText().toString().substring(0, 2)).intValue() < Integer.valueOf(t_fecha_inicial.getText().toString().substring(0, 2)).intValue()))) {

									// Here the whole period ends before 201801, or ends in 201801
									// before the start day is reached, so all months use the
									// 0.0113 rate.
									m_finalizaenero = true;
								}

								// These toasts only report which case was chosen; they do not
								// change the result.
								if (m_finalizaenero) {
									Toast.makeText(getActivity(), "Finaliza en enero", Toast.LENGTH_SHORT).show();
								}

								if (m_recargosdivididos) {

									Toast.makeText(getActivity(), "Recargos divididos", Toast.LENGTH_SHORT).show();
								}

								// Counts calendar months inclusively. For 15/03/2019 to
								// 10/06/2019: (2019*12+6) - (2019*12+3) + 1 = 4, and the day check
								// below makes it 3.
								if ((!m_finalizaenero) && (!m_recargosdivididos)) {

									m_cantidad_meses = Integer
											.valueOf(t_fecha_final.getText()
													.toString()
													.substring(6, 10))
											.intValue()
											* 12
											+ Integer
													.valueOf(t_fecha_final
															.getText()
															.toString()
															.substring(3, 5))
													.intValue()
											- (Integer
													.valueOf(t_fecha_inicial
															.getText()
															.toString()
															.substring(6, 10))
													.intValue()
													* 12
													+ Integer
															.valueOf(t_fecha_inicial
																	.getText()
																	.toString()
																	.substring(
																			3,
																			5))
															.intValue()) + 1;

								} else if (m_finalizaenero) {

									// Same inclusive count, but stored in m_cantidad_mesesant so
									// it is charged at the 0.0113 rate.
									m_cantidad_mesesant = Integer
											.valueOf(t_fecha_final.getText()
													.toString()
													.substring(6, 10))
											.intValue()
											* 12
											+ Integer
													.valueOf(t_fecha_final
															.getText()
															.toString()
															.substring(3, 5))
													.intValue()
											- (Integer
													.valueOf(t_fecha_inicial
															.getText()
															.toString()
															.substring(6, 10))
													.intValue()
													* 12
													+ Integer
															.valueOf(t_fecha_inicial
																	.getText()
																	.toString()
																	.substring(
																			3,
																			5))
															.intValue()) + 1;
								} else {

									// For a start of 10/11/2017: 2017*12+11 = 24215, so
									// m_cantidad_mesesant is 24217 - 24215 = 2. No day adjustment
									// is applied to this part.
									m_cantidad_mesesant = 24217
											- (Integer
													.valueOf(t_fecha_inicial
															.getText()
															.toString()
															.substring(6, 10))
													.intValue()
													* 12
													+ Integer
															.valueOf(t_fecha_inicial
																	.getText()
																	.toString()
																	.substring(
																			3,
																			5))
															.intValue());

									// For an end of 20/03/2018: 2018*12+3 = 24219, so
									// m_cantidad_meses is 24219 - 24217 + 1 = 3.
									m_cantidad_meses = Integer
											.valueOf(t_fecha_final.getText()
													.toString()
													.substring(6, 10))
											.intValue()
											* 12
											+ Integer
													.valueOf(t_fecha_final
															.getText()
															.toString()
															.substring(3, 5))
													.intValue() - 24217 + 1;
								}

								// An unfinished last month is dropped when the end day is not past
								// the start day; the >= 1 guard keeps the count from going below
								// zero.
								if ((m_cantidad_meses >= 1)
										&& (Integer
												.valueOf(t_fecha_final.getText()
														.toString()
														.substring(0, 2))
												.intValue() <= Integer
												.valueOf(
														t_fecha_inicial
																.getText()
																.toString()
																.substring(0, 2))
												.intValue())) {

									m_cantidad_meses--;
								}

								// The same adjustment applies to the earlier-rate count only in
								// the finalizaenero case.
								if ((m_cantidad_mesesant >= 1)
										&& (m_finalizaenero)
										&& (Integer
												.valueOf(t_fecha_final.getText()
														.toString()
														.substring(0, 2))
												.intValue() <= Integer
												.valueOf(
														t_fecha_inicial
																.getText()
																.toString()
																.substring(0, 2))
												.intValue())) {

									m_cantidad_mesesant--;
								}

								// Shows both month counts before the amounts are computed.
								Toast.makeText(
										getActivity(),
										"Meses*1.13: " + m_cantidad_mesesant
												+ " meses * 1.47: "
												+ m_cantidad_meses,
										Toast.LENGTH_LONG).show();

								// The rates are per month. For example, 3 months gives 3*0.0147 =
								// 0.0441 of the amount.
								double m_porcentaje_recargo = m_cantidad_meses * 0.0147;
								double m_porcentaje_recargoant = m_cantidad_mesesant * 0.0113;
								double m_divicion_inpc = 0.0D;
								double m_divicion_inpc2 = 0.0D;

								// A split period uses two factors. The first compares the 201806
								// value with the start value; the second compares the end value
								// with 99.909. Both stay 0.0 when the 201806 key has no row.
								if (m_dividido) {

									if (m_inpc_j_cursor2.getCount() > 0) {

										m_inpc_j_cursor2.moveToFirst();

										if (Double.valueOf(
												m_inpc_i_cursor.getString(1))
												.doubleValue() > 0.0D) {

											// The ratio is truncated, not rounded, to four
											// decimals: 103.456/100.0 = 1.03456 gives 1.0345.
											m_divicion_inpc = Math
													.floor(Double
															.valueOf(
																	m_inpc_j_cursor2
																			.getString(1))
															.doubleValue()
															/ Double
																	.valueOf(
																			m_inpc_i_cursor
																					.getString(1))
																	.doubleValue()
															* 10000.0D) / 10000.0D;
										} else {
											m_divicion_inpc = 0.0D;
										}
										// Factors are clamped to at least 1, so falling index
										// values never make the update amount negative.
										if (m_divicion_inpc < 1.0D) {
											m_divicion_inpc = 1.0D;
										}

										// Uses the same truncation to four decimals as the first
										// factor.
										m_divicion_inpc2 = Math.floor(Double
												.valueOf(
														m_inpc_f_cursor
																.getString(1))
												.doubleValue()
												/ 99.909D * 10000.0D) / 10000.0D;

										if (m_divicion_inpc2 < 1.0D) {
											m_divicion_inpc2 = 1.0D;
										}

									}

								} else {
									// Unsplit factor: the end value divided by the start value, or
									// by 99.909 when m_iniciojul is set. A start value not above
									// zero forces 0.0, which the clamp turns into 1.
									if (Double.valueOf(
											m_inpc_i_cursor.getString(1))
											.doubleValue() > 0.0D) {

										// For example, an end value of 103.5 over a start value of
										// 100.0 gives factor 1.0350.
										m_divicion_inpc = Math
												.floor(Double.valueOf(
														m_inpc_f_cursor
																.getString(1))
														.doubleValue()
														/ (m_iniciojul.booleanValue() ? 99.909D
																: Double.valueOf(
																		m_inpc_i_cursor
																				.getString(1))
																		.doubleValue())
														* 10000.0D) / 10000.0D;

										// Shows the division and the truncated factor.
										Toast.makeText(
												getActivity(),
												"division inpc: "
														+ m_inpc_f_cursor
																.getString(1)
														+ " / "
														+ (m_iniciojul
																.booleanValue() ? 99.909D
																: Double.valueOf(m_inpc_i_cursor
																		.getString(1))
																		.doubleValue())
														+ " = "
														+ m_divicion_inpc,
												Toast.LENGTH_SHORT).show();
									} else {
										m_divicion_inpc = 0.0D;
									}
									if (m_divicion_inpc < 1.0D) {
										m_divicion_inpc = 1.0D;
									}
								}

								double m_actualizacion2 = 0.0D;

								if (m_dividido) {
									// In a split period this adds the second factor's growth:
									// amount*factor2 - amount.
									m_actualizacion2 = Double.valueOf(
											t_importe_inicial.getText()
													.toString()).doubleValue()
											* m_divicion_inpc2
											- Double.valueOf(
													t_importe_inicial.getText()
															.toString())
													.doubleValue();
								}

								// The update amount is amount*factor + second-period growth -
								// amount. For 1000 with factor 1.0350 it is 35.00.
								double m_actualizacion = Double
										.valueOf(t_importe_inicial.getText()
												.toString()).doubleValue()
										* m_divicion_inpc
										+ m_actualizacion2
										- Double.valueOf(
												t_importe_inicial.getText()
														.toString())
												.doubleValue();

								// Written as two-decimal text, which the surcharge below reads
								// back.
								t_actualizacion.setText(df.format(
										Double.valueOf(m_actualizacion))
										.replace(",", "."));

								// The total surcharge is the two rate parts plus the rounded
								// update read back from its field. For example, 1000*0.0441 + 0 +
								// 35.00 = 79.10.
								double m_total_recargo = Double.valueOf(
										t_importe_inicial.getText().toString())
										.doubleValue()
										* m_porcentaje_recargo
										+ Double.valueOf(
												t_importe_inicial.getText()
														.toString())
												.doubleValue()
										* m_porcentaje_recargoant
										+ Double.valueOf(
												t_actualizacion.getText()
														.toString())
												.doubleValue();

								// Written unformatted first, because the final amount below reads
								// this text back before it is formatted.
								t_recargo.setText(String
										.valueOf(m_total_recargo));

								// The final amount is the amount plus the unrounded surcharge, so
								// it may differ by a cent from adding the two displayed values.
								double m_importe_final = Double.valueOf(
										t_importe_inicial.getText().toString())
										.doubleValue()
										+ Double.valueOf(
												t_recargo.getText().toString())
												.doubleValue();

								// Reformats the fields to two decimals. This runs last, so the
								// parses above use the full values.
								t_importe_inicial.setText(df.format(Double.valueOf(t_importe_inicial.getText().toString())).replace(",", "."));

								t_recargo.setText(df.format(
										Double.valueOf(t_recargo.getText()
												.toString())).replace(",", "."));

								t_importe_final.setText(df.format(
										Double.valueOf(m_importe_final))
										.replace(",", "."));

							} catch (Exception e) {

								// Any parse or cursor exception is shown as a toast; fields
								// already written keep their new values.
								Toast.makeText(getActivity(),
										"Error: " + e, Toast.LENGTH_LONG).show();

							}

						} else if (m_inpc_f_cursor_aux.getCount() > 0) {

							// Only the fallback month has a value. The user must accept working
							// with that month before the calculation runs.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());

							// Not cancelable, so the calculation runs only through the Aceptar
							// button.
							builder.setCancelable(false);
							builder.setTitle("LSrecargos");
							// The month name comes from Funciones.Convertir_Mes applied to
							// m_mes_aux; the year is m_anio_aux.
							builder.setMessage("Se esta trabajando con el INPC de "
									+ Funciones.Convertir_Mes(m_mes_aux)
									+ " del a\u00f1o "
									+ m_anio_aux + ".");
							builder.setPositiveButton("Aceptar",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											// This repeats the calculation above with the fallback
											// cursor in place of the end cursor. Dates and amount
											// are read again from the fields when the button is
											// pressed.
											m_inpc_f_cursor_aux.moveToFirst();

											try {

												boolean m_recargosdivididos = false;
												boolean m_finalizaenero = false;
												int m_cantidad_mesesant = 0;
												int m_cantidad_meses = 0;

												// Same split test against 201801 as in the direct
												// path.
												if ((Integer
														.valueOf(t_fecha_inicial
																.getText()
																.toString()
																.substring(
																		6,
																		10)
																+ t_fecha_inicial
																		.getText()
																		.toString()
																		.substring(
																				3,
																				5))
														.intValue() < 201801 && Integer
														.valueOf(t_fecha_final
																.getText()
																.toString()
																.substring(
																		6,
																		10)
																+ t_fecha_final
																		.getText()
																		.toString()
																		.substring(
																				3,
																				5))
														.intValue() > 201801)
														|| (Integer
																.valueOf(t_fecha_inicial
																		.getText()
																		.toString()
																		.substring(
																				6,
																				10)
																		+ t_fecha_inicial
																				.getText()
																				.toString()
																				.substring(
																						3,
																						5))
																.intValue() < 201801)
														&& (Integer
																.valueOf(t_fecha_final
																		.getText()
																		.toString()
																		.substring(
																				6,
																				10)
																		+ t_fecha_final
																				.getText()
																				.toString()
																				.substring(
																						3,
																						5))
																.intValue() == 201801)
														&& (Integer
																.valueOf(t_fecha_final
																		.getText()
																		.toString()
																		.substring(
																				0,
																				2))
																.intValue() >= Integer
																.valueOf(
																		t_fecha_inicial
																				.getText()
																				.toString()
																				.substring(
																						0,
																						2))
																.intValue())) {

													m_recargosdivididos = true;

												} else if ((Integer
														.valueOf(t_fecha_final
																.getText()
																.toString()
																.substring(
																		6,
																		10)
																+ t_fecha_final
																		.getText()
																		.toString()
																		.substring(
																				3,
																				5))
														.intValue() < 201801)
														|| ((Integer
																.valueOf(t_fecha_final
																		.getText()
																		.toString()
																		.substring(
																				6,
																				10)
																		+ t_fecha_final
																				.getText()
																				.toString()
																				.substring(
																						3,
																						5))
																.intValue() == 201801) && (Integer
																.valueOf(t_fecha_final
																		.getText()
																		.toString()
																		.substring(
																				0,
																				2))
																.intValue() < Integer
																.valueOf(
																		t_fecha_inicial
																				.getText()
																				.toString()
																				.substring(
																						0,
																						2))
																.intValue()))) {

													m_finalizaenero = true;
												}

												if (m_finalizaenero) {

													Toast.makeText(
															getActivity(),
															"Finaliza en enero",
															Toast.LENGTH_SHORT)
															.show();
												}

												if (m_recargosdivididos) {

													Toast.makeText(
															getActivity(),
															"Recargos divididos",
															Toast.LENGTH_SHORT)
															.show();
												}

												if ((!m_finalizaenero)
														&& (!m_recargosdivididos)) {

													// Same inclusive month counting as in the direct
													// path.
													m_cantidad_meses = (Integer
															.valueOf(
																	t_fecha_final
																			.getText()
																			.toString()
																			.substring(
																					6,
																					10))
															.intValue()
															* 12
															+ Integer
																	.valueOf(
																			t_fecha_final
																					.getText()
																					.toString()
																					.substring(
																							3,
																							5))
																	.intValue() - (Integer
															.valueOf(
																	t_fecha_inicial
																			.getText()
																			.toString()
																			.substring(
																					6,
																					10))
															.intValue()
															* 12
															+ Integer
																	.valueOf(
																			t_fecha_inicial
																					.getText()
																					.toString()
																					.substring(
																							3,
																							5))
																	.intValue()) + 1);

												} else if (m_finalizaenero) {

													m_cantidad_mesesant = (Integer
															.valueOf(
																	t_fecha_final
																			.getText()
																			.toString()
																			.substring(
																					6,
																					10))
															.intValue()
															* 12
															+ Integer
																	.valueOf(
																			t_fecha_final
																					.getText()
																					.toString()
																					.substring(
																							3,
																							5))
																	.intValue() - (Integer
															.valueOf(
																	t_fecha_inicial
																			.getText()
																			.toString()
																			.substring(
																					6,
																					10))
															.intValue()
															* 12
															+ Integer
																	.valueOf(
																			t_fecha_inicial
																					.getText()
																					.toString()
																					.substring(
																							3,
																							5))
																	.intValue()) + 1);
												} else {

													m_cantidad_mesesant = 24217
															- (Integer
																	.valueOf(
																			t_fecha_inicial
																					.getText()
																					.toString()
																					.substring(
																							6,
																							10))
																	.intValue()
																	* 12
																	+ Integer
																			.valueOf(
																					t_fecha_inicial
																							.getText()
																							.toString()
																							.substring(
																									3,
																									5))
																			.intValue());

													m_cantidad_meses = (Integer
															.valueOf(
																	t_fecha_final
																			.getText()
																			.toString()
																			.substring(
																					6,
																					10))
															.intValue()
															* 12
															+ Integer
																	.valueOf(
																			t_fecha_final
																					.getText()
																					.toString()
																					.substring(
																							3,
																							5))
																	.intValue() - 24217 + 1);
												}

												// Same day adjustment as in the direct path: an
												// unfinished last month is dropped.
												if ((m_cantidad_meses >= 1)
														&& (Integer
																.valueOf(
																		t_fecha_final
																				.getText()
																				.toString()
																				.substring(
																						0,
																						2))
																.intValue() <= Integer
																.valueOf(
																		t_fecha_inicial
																				.getText()
																				.toString()
																				.substring(
																						0,
																						2))
																.intValue())) {

													m_cantidad_meses--;
												}

												if ((m_cantidad_mesesant >= 1)
														&& (m_finalizaenero)
														&& (Integer
																.valueOf(
																		t_fecha_final
																				.getText()
																				.toString()
																				.substring(
																						0,
																						2))
																.intValue() <= Integer
																.valueOf(
																		t_fecha_inicial
																				.getText()
																				.toString()
																				.substring(
																						0,
																						2))
																.intValue())) {

													m_cantidad_mesesant--;
												}

												Toast.makeText(
														getActivity(),
														"Meses*1.13: "
																+ m_cantidad_mesesant
																+ " meses * 1.47: "
																+ m_cantidad_meses,
														Toast.LENGTH_LONG)
														.show();

												// Same per-month rates as in the direct path.
												double m_porcentaje_recargo = m_cantidad_meses * 0.0147;
												double m_porcentaje_recargoant = m_cantidad_mesesant * 0.0113;
												double m_divicion_inpc = 0.0D;
												double m_divicion_inpc2 = 0.0D;

												// Split period: the first factor is guarded by the
												// 201806 value rather than the start value, and the
												// second factor uses the fallback value instead of
												// the real end month's value.
												if (m_dividido) {

													if (m_inpc_j_cursor2
															.getCount() > 0) {

														m_inpc_j_cursor2.moveToFirst();

														if (Double
																.valueOf(
																		m_inpc_j_cursor2
																				.getString(1))
																.doubleValue() > 0.0D) {

															m_divicion_inpc = Math
																	.floor(Double
																			.valueOf(
																					m_inpc_j_cursor2
																							.getString(1))
																			.doubleValue()
																			/ Double
																					.valueOf(
																							m_inpc_i_cursor
																									.getString(1))
																					.doubleValue()
																			* 10000.0D) / 10000.0D;
														} else {
															m_divicion_inpc = 0.0D;
														}
														if (m_divicion_inpc < 1.0D) {
															m_divicion_inpc = 1.0D;
														}

														m_divicion_inpc2 = Math
																.floor(Double
																		.valueOf(
																				m_inpc_f_cursor_aux
																						.getString(1))
																		.doubleValue()
																		/ 99.909D
																		* 10000.0D) / 10000.0D;

														if (m_divicion_inpc2 < 1.0D) {
															m_divicion_inpc2 = 1.0D;
														}
													}

												} else {

													if (Double
															.valueOf(
																	m_inpc_i_cursor
																			.getString(1))
															.doubleValue() > 0.0D) {

														// Unsplit factor using the fallback value as
														// numerator, with the same 99.909 substitution and
														// four-decimal truncation.
														m_divicion_inpc = Math
																.floor(Double
																		.valueOf(
																				m_inpc_f_cursor_aux
																						.getString(1))
																		.doubleValue()
																		/ (m_iniciojul
																				.booleanValue() ? 99.909D
																				: Double.valueOf(
																						m_inpc_i_cursor
																								.getString(1))
																						.doubleValue())
																		* 10000.0D) / 10000.0D;
													} else {
														m_divicion_inpc = 0.0D;
													}
													if (m_divicion_inpc < 1.0D) {
														m_divicion_inpc = 1.0D;
													}
												}

												double m_actualizacion2 = 0.0D;

												if (m_dividido) {
													m_actualizacion2 = Double
															.valueOf(
																	t_importe_inicial
																			.getText()
																			.toString())
															.doubleValue()
															* m_divicion_inpc2
															- Double.valueOf(
																	t_importe_inicial
																			.getText()
																			.toString())
																	.doubleValue();
												}

												// The update, surcharge and final amount follow the
												// same formulas and writing order as in the direct
												// path.
												double m_actualizacion = Double
														.valueOf(
																t_importe_inicial
																		.getText()
																		.toString())
														.doubleValue()
														* m_divicion_inpc
														+ m_actualizacion2
														- Double.valueOf(
																t_importe_inicial
																		.getText()
																		.toString())
																.doubleValue();

												t_actualizacion.setText(df
														.format(Double
																.valueOf(m_actualizacion))
														.replace(",", "."));

												double m_total_recargo = Double
														.valueOf(
																t_importe_inicial
																		.getText()
																		.toString())
														.doubleValue()
														* m_porcentaje_recargo
														+ Double.valueOf(
																t_importe_inicial
																		.getText()
																		.toString())
																.doubleValue()
														* m_porcentaje_recargoant
														+ Double.valueOf(
																t_actualizacion
																		.getText()
																		.toString())
																.doubleValue();

												t_recargo.setText(String
														.valueOf(m_total_recargo));

												double m_importe_final = Double.valueOf(
														t_importe_inicial.getText().toString()).doubleValue()
														+ Double.valueOf(
																t_recargo.getText().toString()).doubleValue();

												t_importe_inicial
														.setText(df.format(
																Double.valueOf(t_importe_inicial.getText().toString())).replace(",", "."));

												t_recargo.setText(df.format(
																Double.valueOf(t_recargo.getText().toString())).replace(",", "."));

												t_importe_final.setText(df.format(
																Double.valueOf(m_importe_final)).replace(",", "."));

											} catch (Exception e) {

												Toast.makeText(
														getActivity(),
														"Error: " + e,
														Toast.LENGTH_LONG)
														.show();

											}

										}

									});

							// show returns at once. onClick then reaches its break, and the
							// calculation runs later, inside the button callback.
							builder.show();

						} else {
							// Neither the end key nor the fallback key has a row, so nothing is
							// calculated.
							Toast.makeText(getActivity(), "No existe INPC para "+ t_fecha_final.getText().toString(),Toast.LENGTH_SHORT).show();
						}

					} else if (r_prorroga.isChecked()) {
						// Prorroga counts months inclusively, like the mora path, but without any
						// lookup or split.
						int m_cantidad_meses = Integer
								.valueOf(t_fecha_final.getText().toString()
										.substring(6, 10)).intValue()
								* 12
								+ Integer
										.valueOf(t_fecha_final.getText()
												.toString().substring(3, 5))
										.intValue()
								- (Integer
										.valueOf(t_fecha_inicial.getText()
												.toString().substring(6, 10))
										.intValue()
										* 12
										+ Integer.valueOf(
												t_fecha_inicial.getText()
														.toString().substring(
																3, 5))
												.intValue()) + 1;

						// There is no >= 1 guard here. Equal dates give 1 month, and then 0.
						if (Integer
								.valueOf(
										t_fecha_final.getText().toString()
												.substring(0, 2)).intValue() <= Integer
								.valueOf(
										t_fecha_inicial.getText().toString()
												.substring(0, 2)).intValue()) {

							m_cantidad_meses--;
						}

						double m_porcentaje_recargo = 0;

						// The whole count is multiplied by the rate of the tier it falls in, not
						// tier by tier. For example, 14 months gives 14*0.0153 = 0.2142, which is
						// 214.20 on 1000.
						if (ch_incluye_actualizacion.isChecked()) {
							if (m_cantidad_meses <= 12) {
								m_porcentaje_recargo = m_cantidad_meses * 0.0126;
							} else if ((m_cantidad_meses >= 13)
									&& (m_cantidad_meses <= 24)) {
								m_porcentaje_recargo = m_cantidad_meses * 0.0153;
							} else {

								m_porcentaje_recargo = m_cantidad_meses * 0.0182;
							}
						} else {
							// Without the checkbox, a single flat per-month rate applies.
							m_porcentaje_recargo = m_cantidad_meses * 0.0098;
						}

						double m_total_recargo = m_porcentaje_recargo
								* Double.valueOf(
										t_importe_inicial.getText().toString())
										.doubleValue();

						t_recargo.setText(String.valueOf(m_total_recargo));

						// This mode computes no update amount.
						t_actualizacion.setText("0.00");

						// Same order as the mora path: the unformatted surcharge is read back
						// before the fields are formatted.
						double m_importe_final = Double.valueOf(
								t_importe_inicial.getText().toString())
								.doubleValue()
								+ Double.valueOf(
										t_recargo.getText().toString())
										.doubleValue();

						t_importe_inicial.setText(df.format(
								Double.valueOf(t_importe_inicial.getText()
										.toString())).replace(",", "."));

						t_recargo.setText(df.format(
								Double.valueOf(t_recargo.getText().toString()))
								.replace(",", "."));

						t_importe_final.setText(df.format(
								Double.valueOf(m_importe_final)).replace(",",
								"."));
					}

				} else {
					// The date order is checked before the amount, so the empty-amount message is
					// not shown for reversed dates.
					Toast.makeText(getActivity(), "La fecha final no puede ser menor a la inicial",Toast.LENGTH_SHORT).show();
				}

			} else {
				// Start dates before 2011 are rejected before any other check.
				Toast.makeText(getActivity(),"La fecha inicial no puede ser menor al 2011",Toast.LENGTH_SHORT).show();
			}

			break;
		}

	}

}
