// Stand-in for the outside library com.nhb.common, which no registry serves: only what the AMS client calls.
package com.nhb.common.vo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserNameAndPassword {

	private String userName;
	private String password;
}
