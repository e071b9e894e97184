/*
 * Abstract base for business documents: subclasses supply the type, object id, table and API
 * resource name, and this class holds the shared header fields that callers fill directly. The API
 * path is built from the resource name plus docId, and the attachment path extends it, so both
 * depend on docId being set first. Text filtering, writableNodes and equality all read these same
 * fields.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.io.util.B1Writable;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Str;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public abstract class Document implements Model, B1Writable, Filterable, HasAttachments {

  /**
   * -1 marks a document with no id yet; slApiPath then omits the key and writableNodes writes
   * null.
   */
  public int docId = -1;
  public String docNum;

  public abstract String type();

  public abstract int sapObjId();
  public abstract String sapTableName();

  protected abstract String slApiName();


  public Date date;
  public Date dueDate;
  public Date requiredDate;

  public String foreignDocNum;
  public String reference;

  public BusinessPartner businessPartner;
  public Address address;

  /**
   * Starts at -1 like docId, but writableNodes writes it as-is.
   */
  public int employeeId = -1;
  public String user;
  public String ppcUser;
  public String comments;

  public double poolTotalWeight;

  public boolean printLabel;
  public boolean printSingleLabel;

  public boolean cheeseAllocComplete;
  public Integer priceList;

  public int wp01Order;

  public Boolean isPicked;
  public Warehouse warehouse;


  /**
   * Final, so expenses are added or removed in place rather than by replacing the list.
   */
  public final List<AdditionalExpense> additionalExpenses = new ArrayList<>();


  public String transportType;

  public String acreIgeType;
  public String acreIgnType;
  public String acreWhsReceiptNo;
  public String acreDeliveryNo;
  public String acreBopRequestNumber;
  public String acreTruckPlateNumber;


  /**
   * If slApiName() returns "X", docId -1 yields "X" and docId 42 yields "X(42)".
   */
  public String slApiPath() {
    if (docId == -1)
      return slApiName();
    else
      return slApiName() + "(" + docId + ")";
  }


  @Override
  public boolean matchesFilter(String filter) {
    // Matches if the interface's default check on this document's strings succeeds, or else if the
    // business partner matches on its own.
    return Filterable.super.matchesFilter(filter) ||
        (businessPartner != null && businessPartner.matchesFilter(filter));
  }

  @Override
  public String[] getFilterStrings() {
    // Missing fields and dates become null entries; dates are formatted through DF.
    return new String[]{
        docNum,
        foreignDocNum,
        date == null ? null : DF.format(date),
        dueDate == null ? null : DF.format(dueDate),
        reference,
        comments,
        transportType,
    };
  }

  @Override
  public String attachmentsApiPath() {
    return slApiPath() + "/AttachmentEntry";
  }

  @Override
  public Object[][] writableNodes() {
    // The business partner is reduced to its code, and comments is written twice, as comments and
    // as remarks, each passed through Str.ifEmpty with null.
    return new Object[][]{
        {"docId", docId != -1 ? docId : null},
        {"docNum", docNum},
        {"date", date},
        {"businessPartner", businessPartner == null ? null : businessPartner.code},
        {"reference", reference},
        {"comments", Str.ifEmpty(comments, null)},
        {"remarks", Str.ifEmpty(comments, null)},
        {"user", user},
        {"employeeId", employeeId},
        {"printLabel", printLabel},
        {"printSingleLabel", printSingleLabel},
        {"draft", draft},
    };
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Compares exact classes, so different subclasses with the same docId are never equal;
    // hashCode mixes in the class to stay consistent.
    if (o == null || o.getClass() != getClass()) return false;
    Document document = (Document) o;
    return docId == document.docId;
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass(), docId);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "docId=" + docId +
        ", docNum='" + docNum + '\'' +
        ", businessPartner=" + businessPartner +
        '}';
  }


  /**
   * Whether this document should be posted as a draft.
   */
  public boolean draft;
}
