package models;

import com.avaje.ebean.Model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Something that happened to a license, and who caused it (null when a job did).
 */
@Entity
@Table(name = "event")
public class Event extends Model {

  @Id
  private Long id;
  private EventType type;
  private Long referenceId;
  private String causedBy;
  private Date created = new Date();

  public Event(EventType type, String causedBy, Long referenceId) {
    this.type = type;
    this.causedBy = causedBy;
    this.referenceId = referenceId;
  }
}
