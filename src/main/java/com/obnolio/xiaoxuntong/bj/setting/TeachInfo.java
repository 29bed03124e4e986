/*
 * Value object for one teach_info_table row. TeachInfoManager builds it when loading and reads it
 * back when saving. It has no setters, so changing a row means replacing the object in the
 * manager's list.
 */
package com.obnolio.xiaoxuntong.bj.setting;

/**
 * 教师的一条任教信息（teach_info_table 的一行），每个学校一条。
 * 字段名与表的列名一致：act_teacher_classes 任课班级，act_course_classes 班主任班级，
 * act_subjects 代课科目，act_school 学校。
 */
public class TeachInfo {
	private long userId;
	private String act_teacher_classes;
	private String act_course_classes;
	private String act_subjects;
	private String act_school;

	/**
	 * @param userId
	 * @param leadClasses 班主任班级
	 * @param teachClasses 任课班级
	 * @param subjects 代课科目
	 * @param school 学校
	 */
	public TeachInfo(long userId, String leadClasses, String teachClasses, String subjects, String school) {
		this.userId = userId;
		// leadClasses is stored in act_course_classes and teachClasses in act_teacher_classes. The
		// constructor therefore takes lead classes first, while the getters and the insert take
		// teacher classes first.
		this.act_course_classes = leadClasses;
		this.act_teacher_classes = teachClasses;
		this.act_subjects = subjects;
		this.act_school = school;
	}

	public String getAct_teacher_classes() {
		return act_teacher_classes;
	}

	public String getAct_course_classes() {
		return act_course_classes;
	}

	public String getAct_subjects() {
		return act_subjects;
	}

	public String getAct_school() {
		return act_school;
	}
}
