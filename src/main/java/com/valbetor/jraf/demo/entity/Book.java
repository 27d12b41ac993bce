/*
 * Hibernate entity for table demo_book with six mapped fields. Its named query selects one
 * author's books by a positional parameter, ordered by bookid.
 */
package com.valbetor.jraf.demo.entity;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * 示例子系统demo的图书(表demo_book)，主键由HBNIDGenerator取自seq_block中名为demo_book的序列
 */
@Entity
@Table(name = "demo_book")
@NamedQuery(name = "Book.byAuthor", query = "from Book where author = ? order by bookid")
public class Book {

	/**
	 * The key is a Long, so it stays null until save runs HBNIDGenerator, which gets the sequence
	 * name demo_book and the column bookid as parameters.
	 */
	@Id
	@GeneratedValue(generator = "bookid")
	@GenericGenerator(name = "bookid", strategy = "com.valbetor.jraf.id.HBNIDGenerator", parameters = {
			@Parameter(name = "seqname", value = "demo_book"), @Parameter(name = "column", value = "bookid") })
	private Long bookid;

	private String title;

	private String author;

	/**
	 * BigDecimal keeps the price exact, with no binary rounding.
	 */
	private BigDecimal price;

	/**
	 * Integer rather than int, so a missing creating user maps to SQL NULL.
	 */
	private Integer createuser;

	/**
	 * TIMESTAMP keeps both the date and the time of day.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date createtime;

	public Long getBookid() {
		return bookid;
	}

	public void setBookid(Long bookid) {
		this.bookid = bookid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public Integer getCreateuser() {
		return createuser;
	}

	public void setCreateuser(Integer createuser) {
		this.createuser = createuser;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
}
