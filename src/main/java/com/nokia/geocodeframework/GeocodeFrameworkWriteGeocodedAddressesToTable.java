/*
 * Creates a new result table named from the source table plus the current time, then inserts one
 * row per geocoded address and commits once at the end. Each row holds the address's coordinates,
 * scores, address parts and reverse-geocoding comparison. The target name is stored on the model
 * before anything else, so it is set even when the address list is null or empty and no table is
 * created. A failed CREATE returns false with no inserts. A failed insert makes the result false,
 * but the loop goes on with the next address and the commit still runs. Coordinates, relevance and
 * distance arrive as strings and are stored as scaled integers.
 */
package com.nokia.geocodeframework;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

public class GeocodeFrameworkWriteGeocodedAddressesToTable {

	/**
	 * The only state; the model, database access and logging are all reached through this
	 * controller on each call.
	 */
	private GeocodeFrameworkController m_ptrController;

	public GeocodeFrameworkWriteGeocodedAddressesToTable(
			GeocodeFrameworkController ptrController) {
		m_ptrController = ptrController;
	}

	public boolean writeTableContent() throws Exception {
		boolean bRet = true;
		m_ptrController
				.logWithTime("Start with saving Geocoding results to output table");

		List<GeocodeFrameworkResult> listGeocodedAddresses = m_ptrController
				.getModel().getGeocodedAddressList();
		String strTableName = m_ptrController.getModel().getSourceTableName();
		// The name is cut just after its last underscore, so a suffix is dropped: "CUSTOMERS_EU"
		// becomes "CUSTOMERS_", and the "_" added later gives "CUSTOMERS__" followed by the
		// milliseconds. A name without an underscore is kept whole.
		int iIndexOfUnderscore = strTableName.lastIndexOf("_");

		if ((iIndexOfUnderscore != -1) && (iIndexOfUnderscore < strTableName.length())) {
			strTableName = strTableName.substring(0, iIndexOfUnderscore + 1);
		}

		// The prefix is capped at 14 characters before the "_" and the millisecond timestamp are
		// added, so "ADDRESSLISTFORGERMANY" becomes "ADDRESSLISTFOR".
		if (strTableName.length() > 14) {
			strTableName = strTableName.substring(0, 14);
		}

		// The timestamp keeps names from repeated runs on the same source table apart.
		// Upper-casing comes last, so the name stored on the model is exactly the one used in both
		// the CREATE and the INSERT statements.
		strTableName = strTableName + "_" + System.currentTimeMillis();
		strTableName = strTableName.toUpperCase();
		m_ptrController.getModel().setTargetTableName(strTableName);

		// With a null or empty result list nothing is created or inserted, and the method returns
		// true.
		if (listGeocodedAddresses != null
				&& listGeocodedAddresses.size() > 0) {
			String strCreateTable = null;

			try {
				// The coordinate, relevance and distance columns are numeric because the inserts
				// bind scaled integers to them. The column order here need not match the insert,
				// which names its columns explicitly.
				strCreateTable = "create table " + strTableName;
				strCreateTable = strCreateTable + " (RECID varchar(15)";
				strCreateTable = strCreateTable + " ,DISPLAY_LAT number(15)";
				strCreateTable = strCreateTable + " ,DISPLAY_LON number(15)";
				strCreateTable = strCreateTable + " ,LAT number(15)";
				strCreateTable = strCreateTable + " ,LON number(15)";
				strCreateTable = strCreateTable + " ,RELEVANCE number(15)";
				strCreateTable = strCreateTable + " ,MATCH_LEVEL varchar(15)";

				strCreateTable = strCreateTable
						+ " ,LOCATION_TYPE varchar(60)";
				strCreateTable = strCreateTable + " ,MATCH_TYPE varchar(60)";
				strCreateTable = strCreateTable + " ,COUNTRY varchar(100)";
				strCreateTable = strCreateTable + " ,COUNTY varchar(100)";
				strCreateTable = strCreateTable + " ,STATE varchar(100)";
				strCreateTable = strCreateTable + " ,CITY varchar(100)";
				strCreateTable = strCreateTable + " ,DISTRICT varchar(100)";
				strCreateTable = strCreateTable + " ,STREET varchar(100)";
				strCreateTable = strCreateTable + " ,HOUSE_NUMBER varchar(20)";
				strCreateTable = strCreateTable + " ,POSTAL_CODE varchar(20)";
				strCreateTable = strCreateTable + " ,GC_LINK_ID varchar (10)";
				strCreateTable = strCreateTable
						+ " ,GC_SIDE_OF_STREET varchar(10)";
				strCreateTable = strCreateTable + " ,RG_LINK_ID varchar(10)";
				strCreateTable = strCreateTable + " ,DISTANCE number(22)";
				strCreateTable = strCreateTable
						+ " ,RG_SIDE_OF_STREET varchar(10)";
				strCreateTable = strCreateTable + " ,RVG_GC_MATCH varchar(200)";

				strCreateTable = strCreateTable + ")";

				// Only a SQLException is caught here, and its result in bRet decides whether any
				// inserts are attempted.
				m_ptrController.getMainComponent().getMap()
						.sqlUpdate(strCreateTable);
				bRet = true;
			} catch (SQLException e) {
				bRet = false;
				m_ptrController
						.logWithTime("Error: Executing SQL statement for creating table for batch results: "
								+ e.getMessage());
				m_ptrController.logWithTime(
						"Error Query: " + strCreateTable, true);
				e.printStackTrace();

			}

			if (bRet == true) {

				// fill table
				for (final GeocodeFrameworkResult ptrGeocodedAddress : listGeocodedAddresses) {
					String strInsertInto = "";
					PreparedStatement p = null;

					try {
						// The 23 placeholders map in order to the 23 listed columns, so the index
						// passed to each setter below must match that field's position in this
						// list.
						strInsertInto = "insert into " + strTableName
												+ " "
												+ "(RECID, DISPLAY_LAT, DISPLAY_LON, LAT, LON, "
												+ "RELEVANCE, MATCH_LEVEL, LOCATION_TYPE, MATCH_TYPE, COUNTRY, "
												+ "COUNTY, STATE, CITY, DISTRICT, STREET, "
												+ "HOUSE_NUMBER, POSTAL_CODE, GC_LINK_ID, GC_SIDE_OF_STREET, RG_LINK_ID, DISTANCE, "
												+ "RG_SIDE_OF_STREET, RVG_GC_MATCH) values "
												+ "("
												+ "?,?,?,?,?,"
												+ "?,?,?,?,?,"
												+ "?,?,?,?,?,"
												+ "?,?,?,?,?,"
												+ "?,?,?)";
						p = m_ptrController.getMainComponent().getMap()
								.prepareForAnyDB(strInsertInto);

						p.setString(1, ptrGeocodedAddress.getId());

						// Coordinates are stored as integers scaled by 100000
						if (ptrGeocodedAddress.getLatDisplayCoord_WGS84()
								.isEmpty()) {
							p.setNull(2, Types.INTEGER);
						} else {
							// For example "52.53086" becomes 5253086. A value that is not a number
							// throws NumberFormatException, which the SQLException handler below
							// does not catch, so it leaves the method.
							p.setInt(
									2,
									(int) Math.round(Double
											.parseDouble(ptrGeocodedAddress
													.getLatDisplayCoord_WGS84()) * 100000));
						}

						if (ptrGeocodedAddress.getLonDisplayCoord_WGS84()
								.isEmpty()) {
							p.setNull(3, Types.INTEGER);
						} else {
							p.setInt(
									3,
									(int) Math.round(Double
											.parseDouble(ptrGeocodedAddress
													.getLonDisplayCoord_WGS84()) * 100000));
						}

						if (ptrGeocodedAddress.getLatNavigationCoord_WGS84()
								.isEmpty()) {
							p.setNull(4, Types.INTEGER);
						} else {
							p.setInt(
									4,
									(int) Math.round(Double
											.parseDouble(ptrGeocodedAddress
													.getLatNavigationCoord_WGS84()) * 100000));
						}

						if (ptrGeocodedAddress.getLonNavigationCoord_WGS84()
								.isEmpty()) {
							p.setNull(5, Types.INTEGER);
						} else {
							p.setInt(
									5,
									(int) Math.round(Double
											.parseDouble(ptrGeocodedAddress
													.getLonNavigationCoord_WGS84()) * 100000));
						}

						if (ptrGeocodedAddress.getRelevance().isEmpty()) {
							p.setNull(6, Types.INTEGER);
						} else {
							// Relevance is scaled by 100 before rounding: "0.87" becomes 87.
							p.setInt(
									6,
									(int) Math.round(Double
											.parseDouble(ptrGeocodedAddress
													.getRelevance()) * 100));
						}

						if (ptrGeocodedAddress.getMatchLevel().isEmpty()) {
							p.setNull(7, Types.VARCHAR);
						} else {
							p.setString(7, ptrGeocodedAddress.getMatchLevel()
									);
						}

						if (ptrGeocodedAddress.getLocationType().isEmpty()) {
							p.setNull(8, Types.VARCHAR);
						} else {
							p.setString(8,
									ptrGeocodedAddress.getLocationType());
						}

						if (ptrGeocodedAddress.getMatchType().isEmpty()) {
							p.setNull(9, Types.VARCHAR);
						} else {
							p.setString(
									9,
									ptrGeocodedAddress.getMatchType());
						}

						if (ptrGeocodedAddress.getCountry().isEmpty()) {
							p.setNull(10, Types.VARCHAR);
						} else {
							p.setString(10,
									ptrGeocodedAddress.getCountry());
						}

						if (ptrGeocodedAddress.getCounty().isEmpty()) {
							p.setNull(11, Types.VARCHAR);
						} else {
							p.setString(11,
									ptrGeocodedAddress.getCounty());
						}

						if (ptrGeocodedAddress.getState().isEmpty()) {
							p.setNull(12, Types.VARCHAR);
						} else {
							p.setString(12, ptrGeocodedAddress.getState());
						}

						if (ptrGeocodedAddress.getCity().isEmpty()) {
							p.setNull(13, Types.VARCHAR);
						} else {
							p.setString(13, ptrGeocodedAddress.getCity());
						}

						if (ptrGeocodedAddress.getDistrict().isEmpty()) {
							p.setNull(14, Types.VARCHAR);
						} else {
							p.setString(14,
									ptrGeocodedAddress.getDistrict());
						}

						if (ptrGeocodedAddress.getStreet().isEmpty()) {
							p.setNull(15, Types.VARCHAR);
						} else {
							p.setString(15, ptrGeocodedAddress.getStreet());
						}

						if (ptrGeocodedAddress.getHouseNumber().isEmpty()) {
							p.setNull(16, Types.VARCHAR);
						} else {
							p.setString(16,
									ptrGeocodedAddress.getHouseNumber());
						}

						if (ptrGeocodedAddress.getPostalCode().isEmpty()) {
							p.setNull(17, Types.VARCHAR);
						} else {
							p.setString(17,
									ptrGeocodedAddress.getPostalCode());
						}

						// Link IDs of zero or below count as absent and are stored as NULL;
						// positive ones are bound as integers.
						if (ptrGeocodedAddress.getGCLinkID() <= 0) {
							p.setNull(18, Types.VARCHAR);
						} else {
							p.setInt(18, ptrGeocodedAddress.getGCLinkID());
						}

						if (ptrGeocodedAddress.getGCSideOfStreet().isEmpty()) {
							p.setNull(19, Types.VARCHAR);
						} else {
							p.setString(19,
									ptrGeocodedAddress.getGCSideOfStreet());
						}

						if (ptrGeocodedAddress.getLinkId() <= 0) {
							p.setNull(20, Types.VARCHAR);
						} else {
							p.setInt(20, ptrGeocodedAddress.getLinkId());
						}

						if (ptrGeocodedAddress.getDistance().isEmpty()) {
							p.setNull(21, Types.INTEGER);
						} else {
							// Distance is scaled by 100, so "12.5" becomes 1250.
							p.setInt(
									21,
									(int) Math.round(Double
											.parseDouble(ptrGeocodedAddress
													.getDistance()) * 100));
						}

						if (ptrGeocodedAddress.getSideOfStreet().isEmpty()) {
							p.setNull(22, Types.VARCHAR);
						} else {
							p.setString(22,
									ptrGeocodedAddress.getSideOfStreet());
						}

						if (ptrGeocodedAddress.getRVGvsGC().isEmpty()) {
							p.setNull(23, Types.VARCHAR);
						} else {
							p.setString(23,
									ptrGeocodedAddress.getRVGvsGC());
						}

						p.executeUpdate();

					} catch (SQLException e) {
						bRet = false;
						m_ptrController
								.logWithTime("Error: Executing SQL statement for filling result table: "
										+ e.getMessage());
						m_ptrController
								.logWithTime("Error Query: " + strInsertInto,
										true);
						e.printStackTrace();
					} finally {
						if (p != null) {
							p.close();
						}
					}
				} // for

				// commit table
				try {
					// One commit covers every insert made in the loop, including runs where some
					// inserts failed.
					m_ptrController.getMainComponent().getMap().commit();
				} catch (SQLException e) {
					bRet = false;
					m_ptrController
							.logWithTime("Error: Executing SQL statement for committing result table: "
									+ e.getMessage());
					e.printStackTrace();
				}

			} // bRet
		}

		return bRet;
	}

}
