package com.dorbero.detect
